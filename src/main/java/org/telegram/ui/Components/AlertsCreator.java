package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;

/**
 * The rules dialogs. Each one replaces the dialog it is handed and returns the new one.
 */
public class AlertsCreator {
    /**
     * Does nothing itself. A positive button closes its dialog after the click, so this button
     * just closes the dialog.
     */
    private static final DialogInterface.OnClickListener CLOSE = (dialog, which) -> { };

    public static AlertDialog showLogoutAlert(Context context, String message, AlertDialog visibleDialog, int currentAccount) {
        // Not cancelable, so OK is the only way out, and it clears this account's login and saved
        // rules.
        return show(context, message, visibleDialog, false, (dialog, which) -> UserConfig.getInstance(currentAccount).clearConfig());
    }

    /**
     * The forced update: no button and no back key closes it.
     */
    public static AlertDialog createRestrictedDialog(Context context, String message, AlertDialog visibleDialog) {
        return show(context, message, visibleDialog, false, null);
    }

    public static AlertDialog showUpdateAppAlert(Context context, String message, boolean cancelable, AlertDialog visibleDialog) {
        // A non-cancelable update alert also has no button, so it behaves like
        // createRestrictedDialog.
        return show(context, message, visibleDialog, cancelable, cancelable ? CLOSE : null);
    }

    /**
     * Shows the user id under the message, for the user to quote when renewing the plan.
     */
    public static AlertDialog showPlanExpiredAlert(Context context, String message, AlertDialog visibleDialog, String userId) {
        return show(context, message + "\n\n" + userId, visibleDialog, true, CLOSE);
    }

    public static AlertDialog createWelcomePopup(Activity activity, String message, AlertDialog visibleDialog) {
        return show(activity, message, visibleDialog, true, CLOSE);
    }

    /**
     * A null onOk leaves the dialog without a button.
     */
    private static AlertDialog show(Context context, String message, AlertDialog visibleDialog, boolean cancelable, DialogInterface.OnClickListener onOk) {
        // The old dialog is dismissed first so only one alert shows. Callers must keep the
        // returned dialog as the new visible one.
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        AlertDialog dialog = new AlertDialog(context);
        // Only the resource id matters; the key string is ignored.
        dialog.setTitle(LocaleController.getString("app_name", R.string.app_name));
        dialog.setMessage(message);
        // Cancelable covers the back key; a dialog with neither cancel nor button stays up.
        dialog.setCancelable(cancelable);
        if (onOk != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), onOk);
        }
        dialog.show();
        return dialog;
    }
}
