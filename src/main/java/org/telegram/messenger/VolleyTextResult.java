/*
 * Callback pair for requests answered with raw response text or an error message.
 */
package org.telegram.messenger;

public interface VolleyTextResult {
    public void notifySuccess(String requestType, String response);
    public void notifyError(String error);
}
