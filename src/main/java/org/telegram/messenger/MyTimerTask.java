package org.telegram.messenger;

import android.content.Context;

import org.json.JSONObject;
import org.telegram.ui.ActionBar.AlertDialog;

import java.util.TimerTask;

/**
 * A timer task that keeps the server reply and the dialog it was scheduled for.
 */
public abstract class MyTimerTask extends TimerTask {
    protected JSONObject response;
    protected Context context;
    protected AlertDialog visibleDialog;

    /**
     * Call before scheduling, since the fields stay null until then. A TimerTask can be scheduled
     * only once, so each run needs a new task.
     */
    public void init(JSONObject response, Context context, AlertDialog visibleDialog) {
        this.response = response;
        this.context = context;
        this.visibleDialog = visibleDialog;
    }
}
