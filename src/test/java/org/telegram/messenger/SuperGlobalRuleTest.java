/*
 * Drives SuperGlobalRule end to end. setUp points API_BASE_URI at a MockWebServer whose dispatcher
 * records each request as "path body" and answers from the replies map. It then logs in user 1001
 * under company ACME with a push token and four chats. Each test starts LaunchActivity, fires the
 * captured network callbacks, and polls with waitFor while idling the main looper, so that server
 * replies and posted UI work both run. The assertions read the recorded bodies, the saved config
 * and the dialogs Robolectric saw shown.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * SuperGlobalRule as the app runs it: LaunchActivity started by Robolectric, MockWebServer as the rules server.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperGlobalRuleTest {
    /**
     * The resync reply is compared verbatim with the saved rules after a round trip through
     * JSONObject, and its single key keeps that text stable.
     */
    private static final String RESYNC_REPLY = "{\"allowed_chats\":[\"100\",\"200\"]}";

    private MockWebServer server;
    private Application app;
    private UserConfig config;
    // Reply per path ("ping" for every ping/<code>); a path without one gets a 500.
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on the list itself, since the dispatcher adds from the server's
     * thread while the tests read from theirs.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Drops the leading slash, so "/ping/ACME" is recorded as "ping/ACME".
                String path = request.getPath().substring(1);
                synchronized (requests) {
                    requests.add(path + " " + request.getBody().readUtf8());
                }
                String reply = replies.get(path.startsWith("ping/") ? "ping" : path);
                return reply == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(reply);
            }
        });
        server.start();
        // Set before any request is made, because Rules reads API_BASE_URI each time it builds a
        // request.
        BuildVars.API_BASE_URI = server.url("/").toString();
        replies.put("ping", "yes");
        // The default rule allows the version and the company, forces no update and has an
        // unexpired plan, so a run goes on to resync.
        replies.put("superrule", rule(true, false, true, false));
        replies.put("resync", RESYNC_REPLY);
        replies.put("names", "{}");
        replies.put("token", "{}");

        config = UserConfig.getInstance(UserConfig.selectedAccount);
        TLRPC.User user = new TLRPC.User();
        user.id = 1001;
        user.first_name = "Ada";
        user.last_name = "Lovelace";
        config.setCurrentUser(user);
        config.setCompanyCode("ACME");
        SharedConfig.pushString = "push-1";
        MessagesController messages = MessagesController.getInstance(UserConfig.selectedAccount);
        // Cleared before adding, so the list holds only these four dialogs, while chats with the
        // same id are simply replaced.
        messages.allDialogs.clear();
        // Chat 100 is the user's own group, 200 another's, 300 a basic group migrated elsewhere,
        // and 5000000000 a group whose id is past the 32-bit range.
        for (long id : new long[] {100, 200, 300, 5000000000L}) {
            TLRPC.Chat chat = new TLRPC.Chat();
            chat.id = id;
            chat.creator = id == 100;
            // Only chat 300 gets migrated_to, and the full run expects it to be left out of the
            // resync body.
            chat.migrated_to = id == 300 ? new TLRPC.InputChannel() : null;
            messages.putChat(chat);
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            // Dialog ids are the negated chat ids; for example, chat 100 appears as dialog -100.
            dialog.id = -id;
            messages.allDialogs.add(dialog);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Serializes a rule reply with fixed messages and a timer field of 100. The four flags pick
     * which branch the run takes, and the same string is expected back as the saved version rule.
     */
    private static String rule(boolean versionAllowed, boolean forceUpdate, boolean companyAllowed, boolean expired) throws Exception {
        return new JSONObject().put("version_allowed", versionAllowed).put("force_update", forceUpdate)
                .put("version_message", "update please").put("timer", 100)
                .put("company_allowed", companyAllowed).put("company_message", "company gone")
                .put("expired_status", expired).put("graceexpired_status", false)
                .put("expired_message", "plan expired").put("current_plan", "free")
                .put("welcome_message", "welcome").toString();
    }

    private ActivityController<LaunchActivity> start() {
        // setup() runs create, start and resume, so onCreate has already called
        // checkOnNetworkAvailable.
        return Robolectric.buildActivity(LaunchActivity.class).setup();
    }

    private ConnectivityManager.NetworkCallback[] networkCallbacks() {
        // Reads the callbacks registered with the shadow ConnectivityManager; the full run expects
        // none to be left once the check has run.
        return shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().toArray(new ConnectivityManager.NetworkCallback[0]);
    }

    private void networkAvailable() {
        for (ConnectivityManager.NetworkCallback callback : networkCallbacks()) {
            // Calls onAvailable directly, as if Android had reported network 1.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep, about 5 seconds in all, and idles the main
        // looper on each pass so posted work runs; the final assert fails the test on timeout.
        for (int a = 0; a < 250 && !done.getAsBoolean(); a++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private AlertDialog runUntilDialog() throws InterruptedException {
        start();
        networkAvailable();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The latest dialog shown is the one the tests inspect, whichever code showed it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String body(String path) {
        synchronized (requests) {
            String found = null;
            for (String request : requests) {
                // Matching on the path plus a space keeps one path from matching a longer one that
                // starts with it.
                if (request.startsWith(path + " ")) {
                    // Keeps the last match, so when a path is requested more than once the newest
                    // body wins.
                    found = request.substring(path.length() + 1);
                }
            }
            return found;
        }
    }

    private int count(String path) {
        synchronized (requests) {
            return (int) requests.stream().filter(request -> request.startsWith(path + " ")).count();
        }
    }

    private static String message(Dialog dialog) {
        // Reads the text of the platform message view that the AlertDialog renders.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int shown(String text) {
        // Counts every dialog shown so far with that message, including dismissed ones; this is
        // how repeats and the one-time welcome are measured.
        return (int) ShadowDialog.getShownDialogs().stream().filter(dialog -> message(dialog).equals(text)).count();
    }

    @Test
    public void fullRunSyncsEverythingAndWelcomesOncePerAccount() throws Exception {
        start();
        networkAvailable();
        // Waits until the names request has been recorded and a broadcast has been sent.
        waitFor(() -> count("names") == 1 && !shadowOf(app).getBroadcastIntents().isEmpty());

        assertEquals(1, count("ping/ACME"));
        assertEquals("{\"uid\":\"1001|ACME\",\"token\":\"push-1\"}", body("token"));
        assertEquals("{\"uid\":\"1001|ACME\",\"version\":\"" + BuildVars.BUILD_VERSION + "\"}", body("superrule"));
        // Chat 100 gets the ME_ prefix because the user created it, 300 is left out because it
        // migrated, and 5000000000 keeps its full 64-bit value. chat_id is 0 because
        // autoAllowChatForOwner was not called.
        assertEquals("{\"uid\":\"1001|ACME\",\"chats\":[\"ME_100\",\"200\",\"5000000000\"],\"chat_id\":0}", body("resync"));
        assertEquals("{\"uid\":\"1001|ACME\",\"first_name\":\"Ada\",\"last_name\":\"Lovelace\"}", body("names"));
        // Both the superrule reply and the resync reply are expected to be saved exactly as
        // received.
        assertEquals(rule(true, false, true, false), config.getSavedVersionRule().toString());
        assertEquals(RESYNC_REPLY, config.getSavedRules().toString());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("reloadDialogsNow", broadcast.getAction());
        assertEquals("org.telegram.messenger", broadcast.getPackage());
        assertEquals("welcome", message(ShadowDialog.getLatestDialog()));
        // No network callbacks remain registered once the check has run.
        assertEquals(0, networkCallbacks().length);

        // A second launch for the same account runs the check again, but the welcome must have
        // been shown only once in total.
        start();
        networkAvailable();
        waitFor(() -> count("names") == 2);
        assertEquals(1, shown("welcome"));
    }

    @Test
    public void pingOtherThanYesShowsTheLogoutAlert() throws Exception {
        replies.put("ping", "no");
        AlertDialog dialog = runUntilDialog();
        assertEquals(app.getString(R.string.firewallchanged), message(dialog));
        // Tapping OK runs the logout listener, which clears the user and the company code; the
        // idle lets the work posted by the click finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(config.getCurrentUser());
        assertEquals("", config.getCompanyCode());
        // A ping reply other than yes stops the run before superrule is asked.
        assertEquals(0, count("superrule"));
    }

    @Test
    public void forcedUpdateShowsADialogThatCannotBePassed() throws Exception {
        replies.put("superrule", rule(false, true, true, false));
        AlertDialog dialog = runUntilDialog();
        assertEquals("update please", message(dialog));
        // The forced update dialog has no OK listener, so its positive button stays GONE, and back
        // cannot close it either.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // A blocked version is expected to stop the run before resync.
        assertEquals(0, count("resync"));
    }

    @Test
    public void updateAlertRepeatsUntilTheScreenPauses() throws Exception {
        replies.put("superrule", rule(false, false, true, false));
        ActivityController<LaunchActivity> controller = start();
        networkAvailable();
        // With the version not allowed and no forced update, the update alert is expected to come
        // back on a timer, and two showings prove that it repeats.
        waitFor(() -> shown("update please") >= 2);

        // Resync still happens once even though the version is flagged.
        assertEquals(1, count("resync"));
        // Pausing calls stopTimer, so the count must not grow across the two 300 ms waits that
        // follow.
        controller.pause();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        int shownAtPause = shown("update please");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shownAtPause, shown("update please"));
        // Only the latest alert is on screen.
        assertEquals(List.of(controller.get().visibleDialog), ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).toList());
    }

    @Test
    public void companyNotAllowedShowsTheLogoutAlert() throws Exception {
        replies.put("superrule", rule(true, false, false, false));
        assertEquals("company gone", message(runUntilDialog()));
        assertEquals(0, count("resync"));
    }

    @Test
    public void expiredPlanShowsTheUserIdToQuote() throws Exception {
        replies.put("superrule", rule(true, false, true, true));
        // The expired alert adds two newlines and then the user id 1001 after the message.
        assertEquals("plan expired\n\n1001", message(runUntilDialog()));
    }

    @Test
    public void savedBlockedVersionShowsCheckingUntilTheServerAnswers() throws Exception {
        // A saved rule that blocks the version makes launch show a "Checking" progress dialog
        // before any network call.
        config.saveVersionRule(rule(false, true, true, false));
        start();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Checking", shadowOf(progress).getTitle().toString());
        assertTrue(progress.isShowing());

        networkAvailable();
        // The progress dialog is expected to close once the server answers.
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void autoAllowChatForOwnerSavesAtOnceAndResyncs() throws Exception {
        // Built with the constructor that takes no activity, so no launch screen is involved.
        SuperGlobalRule rule = new SuperGlobalRule(app, UserConfig.selectedAccount);
        rule.autoAllowChatForOwner(555);
        // The chat id is saved to allowed_chats at once, before the server replies.
        assertEquals(new JSONArray("[\"555\"]").toString(), config.getAllowedGroups().toString());
        waitFor(() -> RESYNC_REPLY.equals(config.getSavedRules().toString()));
        // The resync that follows carries the id in chat_id.
        assertTrue(body("resync").endsWith("\"chat_id\":555}"));

        replies.remove("resync");
        rule.autoAllowChatForOwner(556);
        // With resync answering 500, the saved rules end up as an empty object, so the locally
        // added 556 is not kept.
        waitFor(() -> "{}".equals(config.getSavedRules().toString()));
    }
}
