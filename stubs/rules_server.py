#!/usr/bin/env python3
"""Stand-in for the rules server: answers the ping, superrule, resync, names and token calls of Rules.

Companies are registered on the command line: python3 stubs/rules_server.py ACME OTHER
It is a billing stand-in for the plan: every account is on the unpaid "free" plan, not expired.
State lives in memory and each request is printed as one line.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("companies", nargs="*")
parser.add_argument("--port", type=int, default=8080)
parser.add_argument("--min-version", type=int, default=1)
parser.add_argument("--force-version", type=int, default=0)
parser.add_argument("--timer", type=int, default=60000)
args = parser.parse_args()

allowed_chats = {}
names = {}
tokens = {}


def company_of(uid):
    return uid.split("|", 1)[1] if "|" in uid else ""


def superrule(body):
    version = int(body.get("version") or 0)
    company = company_of(body.get("uid", ""))
    return {
        "version_allowed": version >= args.min_version,
        "force_update": version < args.force_version,
        "version_message": "This is build %d; the oldest build allowed is %d. Please update the app."
                           % (version, args.min_version),
        "timer": args.timer,
        "company_allowed": company in args.companies,
        "company_message": "The company '%s' is not registered." % company,
        "expired_status": False,
        "graceexpired_status": False,
        "expired_message": "Your plan has expired. Please renew it to go on.",
        "current_plan": "free",
        "welcome_message": "Welcome to %s on the free plan." % company,
    }


def resync(body):
    chats = allowed_chats.setdefault(body.get("uid", ""), [])
    asked = [c[3:] for c in body.get("chats", []) if c.startswith("ME_")]
    if int(body.get("chat_id") or 0) > 0:
        asked.append(str(body["chat_id"]))
    chats.extend(c for c in asked if c not in chats)
    return {"allowed_chats": chats}


def keep(store, key):
    def handle(body):
        store[body.get("uid", "")] = body.get(key) if key else body
        return {}
    return handle


POSTS = {"superrule": superrule, "resync": resync, "names": keep(names, None), "token": keep(tokens, "token")}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, text, kind="application/json"):
        data = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        print("GET", self.path, flush=True)
        if self.path.startswith("/ping/"):
            self.reply(200, "yes" if self.path[6:] in args.companies else "no", "text/plain")
        else:
            self.reply(404, "{}")

    def do_POST(self):
        text = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        print("POST", self.path, text, flush=True)
        handle = POSTS.get(self.path.strip("/"))
        if handle is None:
            self.reply(404, "{}")
            return
        try:
            self.reply(200, json.dumps(handle(json.loads(text))))
        except (ValueError, AttributeError) as error:
            self.reply(400, json.dumps({"error": str(error)}))

    def log_message(self, *_):
        pass


if __name__ == "__main__":
    print("rules server stand-in on 127.0.0.1:%d for %s" % (args.port, args.companies), flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
