package org.telegram.messenger;

/**
 * Build settings. API_BASE_URI points at the rules server, by default the stand-in on this machine.
 */
public class BuildVars {
    /**
     * Not final, because the test points it at MockWebServer. Paths are appended directly, so it
     * must end with a slash.
     */
    public static String API_BASE_URI = "http://localhost:8080/";
    public static int BUILD_VERSION = 1;
    public static String AUTH_KEY = "";
    public static String APPLICATION_ID = "org.telegram.messenger";
}
