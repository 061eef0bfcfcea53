package org.telegram.messenger;

/**
 * Static, so one value is shared by every account.
 */
public class SharedConfig {
    // The push token, set by the push service.
    public static String pushString = "";
}
