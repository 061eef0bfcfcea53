/*
 * Checks VolleyNetwork against a MockWebServer. Each test enqueues a response, makes one request
 * through the class, and calls awaitResult, which polls until a callback has written the shared
 * result field. The JSON callback records either the request type and the parsed reply or the
 * error text, so a single string comparison covers both the success and the failure paths.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class VolleyNetworkTest {
    private MockWebServer server;
    private String result;

    private final VolleyResult jsonCallback = new VolleyResult() {
        @Override
        public void notifySuccess(String requestType, JSONObject response) {
            result = requestType + " " + response;
        }

        @Override
        public void notifyError(String error) {
            result = "error " + error;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Requests are built from API_BASE_URI, so it must point at the server before any call.
        // AUTH_KEY is set so the Authorization header can be checked.
        BuildVars.API_BASE_URI = server.url("/").toString();
        BuildVars.AUTH_KEY = "key-1";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String awaitResult() throws InterruptedException {
        // Polls up to 250 times at 20 ms each and idles the main looper so a callback posted there
        // runs; it returns null if nothing arrived.
        for (int a = 0; a < 250 && result == null; a++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void postDataSendsJsonWithHeadersAndHandsOnTheReply() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        new VolleyNetwork(RuntimeEnvironment.getApplication(), jsonCallback).postData("superrule", "superrule", new JSONObject("{\"uid\":\"1|A\"}"));

        assertEquals("superrule {\"ok\":true}", awaitResult());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /superrule", request.getMethod() + " " + request.getPath());
        assertEquals("{\"uid\":\"1|A\"}", request.getBody().readUtf8());
        assertEquals("key-1", request.getHeader("Authorization"));
        // User-Agent is expected to be TelochatApp.v. followed by BUILD_VERSION, for example
        // TelochatApp.v.1 with the default value.
        assertEquals("TelochatApp.v." + BuildVars.BUILD_VERSION, request.getHeader("User-Agent"));
    }

    @Test
    public void getTextDataHandsOnPlainText() throws Exception {
        server.enqueue(new MockResponse().setBody("yes"));
        // getTextData takes a full URL rather than a path under API_BASE_URI, and hands the body
        // on as text without parsing it.
        new VolleyNetwork(RuntimeEnvironment.getApplication(), new VolleyTextResult() {
            @Override
            public void notifySuccess(String requestType, String response) {
                result = requestType + " " + response;
            }

            @Override
            public void notifyError(String error) {
            }
        }).getTextData("ping", BuildVars.API_BASE_URI + "ping/ACME");

        assertEquals("ping yes", awaitResult());
        assertEquals("/ping/ACME", server.takeRequest().getPath());
    }

    @Test
    public void getDataReportsHttpAndParseErrors() throws Exception {
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 404 Not Found"));
        new VolleyNetwork(RuntimeEnvironment.getApplication(), jsonCallback).getData("rules", "rules");
        // A 404 status reaches notifyError as "Error: " followed by the code and the reason
        // phrase.
        assertEquals("error Error: 404 Not Found", awaitResult());

        // Reset so that awaitResult waits for the second request instead of returning the first
        // error.
        result = null;
        server.enqueue(new MockResponse().setBody("not json"));
        new VolleyNetwork(RuntimeEnvironment.getApplication(), jsonCallback).getData("rules", "rules");
        // The expected message comes from org.json itself, so the test does not depend on the
        // parser's exact wording.
        String parserMessage = null;
        try {
            new JSONObject("not json");
        } catch (JSONException e) {
            parserMessage = e.getMessage();
        }
        assertEquals("error " + parserMessage, awaitResult());
    }
}
