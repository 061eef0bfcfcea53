package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;

import org.telegram.messenger.SuperGlobalRule;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;

/**
 * The launcher. Starts the rules check; the dialogs it leads to are what the user sees.
 */
public class LaunchActivity extends Activity {
    // The rules dialog on screen, written back by SuperGlobalRule.
    public AlertDialog visibleDialog;
    private SuperGlobalRule superGlobalRule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // visibleDialog is still null here, and it is passed by value. Later dialogs reach the
        // field only when SuperGlobalRule writes them back.
        superGlobalRule = new SuperGlobalRule(this, this, visibleDialog, UserConfig.selectedAccount);
        superGlobalRule.checkOnNetworkAvailable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the timer on pause ends the repeating update alert, as the repeat test checks.
        superGlobalRule.stopTimer();
    }
}
