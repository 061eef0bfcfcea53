/*
 * Runs the launch flow once against whatever server API_BASE_URI points at, and prints the outcome
 * instead of asserting. It logs in user 1001 under the company from the company system property,
 * adds chat 100 (created by the user) and chat 200 with their dialogs, and sets a push token. It
 * then starts LaunchActivity and fires the network callbacks. Finally it waits for rules to be
 * saved or the user to be logged out, and prints the latest dialog and the saved rules.
 */
package org.telegram.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

/**
 * The start: Robolectric hosts the app against the rules server at BuildVars.API_BASE_URI. It does
 * what the login screen, the messaging server and Android would do, then prints what is on screen.
 * Run with: mvn -q test -Dtest=LaunchRun [-Dcompany=ACME]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {
    @Test
    public void run() throws InterruptedException {
        TLRPC.User user = new TLRPC.User();
        user.id = 1001;
        user.first_name = "Ada";
        user.last_name = "Lovelace";
        UserConfig config = UserConfig.getInstance(UserConfig.selectedAccount);
        config.setCurrentUser(user);
        // Falls back to ACME when -Dcompany is not given.
        config.setCompanyCode(System.getProperty("company", "ACME"));
        MessagesController messages = MessagesController.getInstance(UserConfig.selectedAccount);
        // Adds chats 100 and 200 only; each dialog id is the negated chat id.
        for (long id = 100; id <= 200; id += 100) {
            TLRPC.Chat chat = new TLRPC.Chat();
            chat.id = id;
            chat.creator = id == 100;
            messages.putChat(chat);
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            dialog.id = -id;
            messages.allDialogs.add(dialog);
        }
        SharedConfig.pushString = "push-token-1001";

        Robolectric.buildActivity(LaunchActivity.class).setup();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Stops after 100 passes of 50 ms, about 5 seconds, or as soon as rules are saved, or once
        // a logout has cleared the user.
        for (int a = 0; a < 100 && config.getSavedRules().length() == 0 && config.getCurrentUser() != null; a++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A short extra wait lets a dialog that is posted after the rules are saved appear before
        // printing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            System.out.println("No dialog on screen");
        } else {
            System.out.println("Dialog on screen: " + shadowOf(dialog).getTitle());
            System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        System.out.println("Saved version rule: " + config.getSavedVersionRule());
        System.out.println("Saved rules: " + config.getSavedRules());
    }
}
