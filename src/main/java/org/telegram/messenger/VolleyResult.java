/*
 * Callback pair for requests answered with a JSON object or an error message.
 */
package org.telegram.messenger;

import org.json.JSONObject;

public interface VolleyResult {
    public void notifySuccess(String requestType, JSONObject response);
    public void notifyError(String error);
}
