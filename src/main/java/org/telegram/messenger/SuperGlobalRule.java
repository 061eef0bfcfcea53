/*
 * Checks the current account against remote rules and reacts in the UI. checkOnNetworkAvailable
 * shows a blocking progress dialog when the saved version rule forbids the build or company, then
 * listens for network changes. Each change runs checkRequirements, which pings with the company
 * code and, on "yes", lets checkTeloChatRules fetch and save the version rule, hand it to
 * showParseAlert and stop listening. showParseAlert picks a restricted, update, logout or
 * membership dialog, and most paths end in syncRules, which uploads the group list and user names
 * and stores the rules returned. Dialogs are chained through launchActivity.visibleDialog, and the
 * progress, timer and listener fields are shared across these calls.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;

import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.LaunchActivity;

public class SuperGlobalRule {
    private int currentAccount;
    ProgressDialog progress;
    Activity activity;
    // AlertDialog global for telo dialog
    AlertDialog visibleDialog;
    Context context;
    public Rules ruleObj;
    private Handler handler;
    private java.util.Timer timer;
    private CapabilityValidatedCallback networkCallback;
    DeviceStatusChangeReceiver receiver;
    private LaunchActivity launchActivity;
    /**
     * Keeps the launch activity twice, as activity for runOnUiThread and as launchActivity for its
     * visibleDialog. The Handler binds to the calling thread's looper, so this must be built on a
     * looper thread such as the main thread.
     */
    public SuperGlobalRule(Context context, LaunchActivity activity, AlertDialog visibleDialog, int currentAccount){
        this.context = context;
        this.activity = activity;
        this.visibleDialog = visibleDialog;
        this.handler = new Handler();
        this.currentAccount = currentAccount;
        this.ruleObj = new Rules();
        this.launchActivity = activity;

    }

    /**
     * Appends chatID as a string to the allowed groups, writes them back under "allowed_chats" in
     * the saved rules, then resyncs and asks for a dialog reload. There is no duplicate check, so
     * ["5"] with chatID 7 becomes ["5","7"], and adding 5 would give ["5","7","5"].
     */
    public void autoAllowChatForOwner(long chatID) {
        JSONObject teloChatRule = UserConfig.getInstance(currentAccount).getSavedRules();
        JSONArray groupArray = UserConfig.getInstance(currentAccount).getAllowedGroups();
        groupArray.put(Long.toString(chatID));
        try {
            teloChatRule.put("allowed_chats", groupArray);
            UserConfig.getInstance(currentAccount).setSaveRules(teloChatRule.toString());
        } catch (Exception error) {
            Log.d("TELO API", "Unable to update syncing");
        }

        this.ruleObj.chatID = chatID;
        this.syncRules(true);

    }

    /**
     * Leaves activity, launchActivity and handler null, so only calls that never reach them suit
     * this form; the network callback, the update timer and the dialog paths all use them.
     */
    public SuperGlobalRule(Context context, int currentAccount) {
        this.context = context;
        this.currentAccount = currentAccount;
        this.ruleObj = new Rules();
    }

    /**
     * Shows the progress dialog when either flag is false, e.g. version_allowed true and
     * company_allowed false. A missing or non-boolean key, as in an empty saved rule, throws into
     * the empty catch and no dialog appears.
     */
    public void startProgressBarIfVersionBlocked(JSONObject versionRule) {
        try {
            if (!versionRule.getBoolean("version_allowed") || !versionRule.getBoolean("company_allowed")) {
                showProgressBar();
            }
        } catch (JSONException versionAllowedError){

        }
    }

    public void checkOnNetworkAvailable() {
        android.util.Log.d("TELO API","CHECKING NETWORK");
        //startProgressBarIfVersionBlocked for first time when the app opens without internet
        JSONObject versionRule = UserConfig.getInstance(currentAccount).getSavedVersionRule();
        startProgressBarIfVersionBlocked(versionRule);
        // On API M and later no action is added, so the receiver's filter matches nothing and the
        // validated-network callback alone drives the checks; below M the receiver hears
        // CONNECTIVITY_ACTION.
        IntentFilter intentFilter = new IntentFilter();
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Util.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    .build();
            networkCallback = new CapabilityValidatedCallback();
            // Registration delivers onAvailable for a validated network that already exists, so a
            // check starts at once when the device is online.
            connectivityManager.registerNetworkCallback(request, networkCallback);

        } else {
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        // The receiver is registered on every API level, which the unconditional
        // unregisterReceiver in unregisterNetworkCallback relies on; passing handler runs
        // onReceive on the handler's thread.
        receiver = new DeviceStatusChangeReceiver();
        context.registerReceiver(receiver, intentFilter, null, handler);
    }

    /**
     * Each call creates a new non-cancelable dialog and overwrites progress, so hideProgressBar
     * dismisses only the latest one, and the user cannot close it.
     */
    public void showProgressBar() {
        progress=new ProgressDialog(this.context);
        progress.setTitle("Checking");
        progress.setMessage("Please wait, Application version is validating...");
        progress.setCancelable(false);
        progress.show();
    }
    public void hideProgressBar() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * A cancelled Timer cannot schedule again, which is why showParseAlert builds a new one right
     * after calling this.
     */
    public void stopTimer() {
        Log.e("TELO API", "paused");
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Lists the account's group chats for upload: cached chats that were not migrated, or are
     * megagroups, marked "ME_" when the user created them. Dialog -100 of a chat the user created
     * gives "ME_100", otherwise "100". User dialogs with non-negative ids and chats missing from
     * the cache are left out.
     */
    private ArrayList<String> getAllChats() {

        ArrayList<String> all_chat_ids = new ArrayList<>();
        ArrayList<TLRPC.Dialog> allDialogs = MessagesController.getInstance(this.currentAccount).getAllDialogs();
        int N = allDialogs.size();

        for (int a = 0; a < N; a++) {
            TLRPC.Dialog dialog = allDialogs.get(a);
            // Only a negative id is treated as a group. For example, -100 looks up chat 100.
            long lower_id = dialog.id;

            if (lower_id < 0) {
                TLRPC.Chat chat = MessagesController.getInstance(this.currentAccount).getChat(-lower_id);
                if (chat != null) {
                    if (chat.migrated_to == null || chat.megagroup) {
                        if (chat.creator) {
                            all_chat_ids.add("ME_" + chat.id);
                        } else {
                            all_chat_ids.add("" + chat.id);
                        }
                    }
                }
            }
        }

        return all_chat_ids;
    }

    /**
     * Does nothing without a logged-in user and a non-empty company code, and any progress dialog
     * then stays up. The ping answer must equal "yes" exactly, case-sensitive and untrimmed, to go
     * on to the rule check; any other text shows the firewall-changed logout alert.
     */
    public void checkRequirements() {
        android.util.Log.d("TELO API","CHECKING REQUIREMENT");
        if (UserConfig.getInstance(this.currentAccount).getCurrentUser() != null && !"".equals(UserConfig.getInstance(this.currentAccount).getCompanyCode())) {
            this.ruleObj.ping(UserConfig.getInstance(this.currentAccount).getCompanyCode(), this.context, new VolleyTextResult() {
                @Override
                public void notifySuccess(String requestType, String response) {
                    Log.e("TELO API", response);
                    if (response.equals("yes")) {
                        checkTeloChatRules();
                    } else {
                        AlertsCreator.showLogoutAlert(context, LocaleController.getString("firewallchanged", R.string.firewallchanged), launchActivity.visibleDialog, currentAccount);
                    }
                }

                @Override
                public void notifyError(String error) {
                    Log.e("TELO API", error);
                    // A failed ping only hides the dialog; the listeners stay registered, so a
                    // later network change retries.
                    hideProgressBar();
                }
            });
        }
    }
    public void checkTeloChatRules() {
        android.util.Log.d("TELO API", "CHECKING API");
        Log.e("TELO API", "checking requirements");
        // uid is "clientUserId|companyCode", e.g. 42 and "abc" give "42|abc"; with no logged-in
        // user it stays empty and is still sent.
        String uid = "";
        if (UserConfig.getInstance(this.currentAccount).getCurrentUser() != null) {
            uid = Long.toString(UserConfig.getInstance(this.currentAccount).clientUserId) + "|" + UserConfig.getInstance(this.currentAccount).getCompanyCode();
        }
        Rules.syncToken(SharedConfig.pushString, uid, this.activity);
        this.ruleObj.SuperRule(uid, Integer.toString(BuildVars.BUILD_VERSION), this.context, new VolleyResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
                Log.e("TELO API", response.toString());
                try {
                    // This saved copy is what startProgressBarIfVersionBlocked reads on the next
                    // checkOnNetworkAvailable, before any network check.
                    UserConfig.getInstance(currentAccount).saveVersionRule(response.toString());
                    showParseAlert(response);
                    // Listeners are removed only after a successful rule fetch; a second call
                    // without re-registering makes unregisterReceiver throw, which the empty catch
                    // absorbs.
                    unregisterNetworkCallback();
                } catch (Exception error) {}
                // Sits outside the try, so the dialog hides even when saving or unregistering
                // throws.
                hideProgressBar();
            }

            @Override
            public void notifyError(String error) {
                Log.e("TELO API", "version rule not synced: " + error);
                hideProgressBar();
            }
        });
    }

    /**
     * A forced update shows only the restricted dialog. A soft update repeats the update alert on
     * a timer, then shows membership alerts and syncs. A company refusal for a logged-in user
     * shows only the logout alert, and every other case shows membership alerts and syncs. A
     * missing key throws into the empty catch and skips the rest of that branch.
     */
    public void showParseAlert(JSONObject response){
        try {
            if (!response.getBoolean("version_allowed")) {
                if (response.getBoolean("force_update")) {
                    AlertsCreator.createRestrictedDialog(context,response.getString("version_message"),launchActivity.visibleDialog);
                } else {
                    stopTimer();
                    timer = new java.util.Timer();
                    MyTimerTask task = new MyTimerTask() {
                        public void run() {
                            // The task runs on the Timer thread, so it hops to the UI thread; each
                            // tick replaces launchActivity.visibleDialog with the alert built from
                            // the previous one.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        launchActivity.visibleDialog = AlertsCreator.showUpdateAppAlert(
                                                context,
                                                response.getString("version_message"),
                                                true,
                                                launchActivity.visibleDialog
                                        );
                                    } catch (Exception error) {
                                        Log.e("TELO API", error.getMessage());
                                    }
                                }
                            });
                        }
                    };
                    task.init(response,context,launchActivity.visibleDialog);
                    // Starts at once and repeats every "timer" milliseconds; a zero or negative
                    // period makes schedule throw, and the catch then skips the membership alert
                    // and sync below.
                    timer.schedule(task, 0, response.getLong("timer"));
                    this.showParseMembershipAlert(response);
                    syncRules();
                }

            }

            else {
                if (UserConfig.getInstance(this.currentAccount).getCurrentUser() != null) {
                    if (!response.getBoolean("company_allowed")) {
                        AlertsCreator.showLogoutAlert(context, response.getString("company_message"), launchActivity.visibleDialog, this.currentAccount);
                    } else {
                        this.showParseMembershipAlert(response);
                        syncRules();
                    }
                } else {
                    // Without a logged-in user the company flag is not read; syncRules then
                    // returns at once, since it also needs a user.
                    this.showParseMembershipAlert(response);
                    syncRules();
                }


            }

        } catch (Exception error) {

        }
    }

    /**
     * An expired plan shows the plan-expired alert with the user's id whatever graceexpired_status
     * holds, though that key must exist. Otherwise a free plan shows the welcome popup once per
     * account.
     */
    public void showParseMembershipAlert(JSONObject response) {

        try {
            boolean welcomeMsgDisplayed = UserConfig.getInstance(currentAccount).getIsWelcomePopupDisplayed();
            if (response.getBoolean("expired_status")) {
                if (!response.getBoolean("graceexpired_status")) {
                    this.launchActivity.visibleDialog = AlertsCreator.showPlanExpiredAlert(context, response.getString("expired_message"), this.launchActivity.visibleDialog, Long.toString(UserConfig.getInstance(this.currentAccount).clientUserId));
                } else {
                    this.launchActivity.visibleDialog = AlertsCreator.showPlanExpiredAlert(context, response.getString("expired_message"), this.launchActivity.visibleDialog, Long.toString(UserConfig.getInstance(this.currentAccount).clientUserId));

                }
            } else {
                if (response.getString("current_plan").equals("free") && !welcomeMsgDisplayed) {
                    if (this.launchActivity != null) {
                        this.launchActivity.visibleDialog = AlertsCreator.createWelcomePopup(this.launchActivity, response.getString("welcome_message"), this.launchActivity.visibleDialog);
                        // The flag is set only after the popup is shown, so without a
                        // launchActivity the popup is tried again on the next check.
                        UserConfig.getInstance(this.currentAccount).setWelcomePopupDisplayed();
                    }
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
            Log.e("TELO API", "Unable to parse json");
        }
    }


    /**
     * Needs a logged-in user, otherwise nothing is sent. Two independent requests go out: the chat
     * list, whose reply replaces the saved rules, and the user's names, whose reply is ignored.
     * reloadBroadcast must not be null, since the success path unboxes it.
     */
    public void syncRules(Boolean reloadBroadcast) {
        if (UserConfig.getInstance(currentAccount).getCurrentUser() != null) {
            Log.e("TELO API", UserConfig.getInstance(this.currentAccount).getCurrentUser().first_name);
            String uid = Long.toString(UserConfig.getInstance(currentAccount).clientUserId) + "|" + UserConfig.getInstance(this.currentAccount).getCompanyCode();
            this.ruleObj.resync(uid, this.getAllChats(), this.context, new VolleyResult() {
                @Override
                public void notifySuccess(String requestType, JSONObject response) {
                    UserConfig.getInstance(currentAccount).setSaveRules(response.toString());
                    Log.e("TELO API", response.toString());
                    if (reloadBroadcast) {
                        // Sends "reloadDialogsNow" on the UI thread, limited by setPackage to this
                        // app's own receivers.
                        AndroidUtilities.runOnUIThread(
                                () -> {
                                    Intent intent = new Intent("reloadDialogsNow");
                                    intent.setPackage(BuildVars.APPLICATION_ID);
                                    context.sendBroadcast(intent);
                                }

                        );
                    }
                }

                @Override
                public void notifyError(String error) {
                    // A failed sync overwrites the saved rules with an empty object instead of
                    // keeping the old ones, so later readers see {}.
                    UserConfig.getInstance(currentAccount).setSaveRules("{}");
                    Log.e("TELO API", "rules not synced: " + error);

                }
            });
            TLRPC.User user = UserConfig.getInstance(this.currentAccount).getCurrentUser();
            this.ruleObj.updateNames(uid, user, this.context, new VolleyResult() {
                @Override
                public void notifySuccess(String requestType, JSONObject response) {
                }

                @Override
                public void notifyError(String error) {
                    Log.e("TELO API", "names not synced: " + error);
                }
            });
        }
    }

    public void syncRules() {
        this.syncRules(true);
    }

    /**
     * Runs a requirement check on both gain and loss of a validated network. Callbacks arrive on a
     * ConnectivityManager thread, so the work is posted to handler, and the null check drops posts
     * still queued after unregisterNetworkCallback cleared the field.
     */
    private final class CapabilityValidatedCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            onNetworkCallback();
        }

        @Override
        public void onLost(Network network) {
            onNetworkCallback();
        }

        private void onNetworkCallback() {
            Log.d("TELO API", "Network found handler running now");
            handler.post(() -> {
                if (networkCallback != null) {
                    Log.d("TELO API", "Network found");
                    checkRequirements();
                } else {
                    Log.d("TELO API", "Network found networkCallback not exists");
                }
            });
        }

    }

    private void unregisterNetworkCallback() {
        // networkCallback is only set on API M and later, so on older levels only the receiver is
        // removed here.
        if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkCallback != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        context.unregisterReceiver(receiver);
    }

    /**
     * CONNECTIVITY_ACTION is sticky, so registering replays the last state; skipping that initial
     * delivery means only real changes trigger a check.
     */
    private class DeviceStatusChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                checkRequirements();
            }
        }
    }
}
