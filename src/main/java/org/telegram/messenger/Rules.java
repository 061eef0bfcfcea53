/*
 * Builds the rules server's requests and hands them to VolleyNetwork. ping fetches plain text from
 * ping/<company code>. Each other call goes through post, which packs alternating key and value
 * arguments into one JSON object and posts it to a path named after the call. Replies and errors
 * reach the caller's callback, except in syncToken, which only logs them.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;

import com.google.android.exoplayer2.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/**
 * The rules server's calls. The uid is "userId|companyCode". Each call is one request.
 */
public class Rules {
    // The chat to allow with the next resync, set by autoAllowChatForOwner.
    public long chatID;

    public void ping(String companyCode, Context context, VolleyTextResult callback) {
        new VolleyNetwork(context, callback).getTextData("ping", BuildVars.API_BASE_URI + "ping/" + companyCode);
    }

    public void SuperRule(String uid, String version, Context context, VolleyResult callback) {
        post("superrule", context, callback, "uid", uid, "version", version);
    }

    public void resync(String uid, ArrayList<String> chats, Context context, VolleyResult callback) {
        // chat_id carries whatever chatID holds at call time, 0 until it is set, and JSONArray
        // turns the list into an array of strings.
        post("resync", context, callback, "uid", uid, "chats", new JSONArray(chats), "chat_id", chatID);
    }

    public void updateNames(String uid, TLRPC.User user, Context context, VolleyResult callback) {
        post("names", context, callback, "uid", uid, "first_name", user.first_name, "last_name", user.last_name);
    }

    public static void syncToken(String token, String uid, Activity activity) {
        post("token", activity, new VolleyResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                Log.d("TELO API", "token synced");
            }

            @Override
            public void notifyError(String error) {
                Log.e("TELO API", "token not synced: " + error);
            }
        }, "uid", uid, "token", token);
    }

    /**
     * Posts the key and value pairs as one JSON object to the path.
     */
    private static void post(String path, Context context, VolleyResult callback, Object... keysAndValues) {
        JSONObject payload = new JSONObject();
        try {
            // Keys sit at even indexes, and each value is at the odd index right after its key.
            for (int a = 0; a < keysAndValues.length; a += 2) {
                payload.put((String) keysAndValues[a], keysAndValues[a + 1]);
            }
        } catch (JSONException e) {
            Log.e("TELO API", "Unable to build " + path + ": " + e.getMessage());
        }
        new VolleyNetwork(context, callback).postData(path, path, payload);
    }
}
