/*
 * Sends authorized HTTP requests with OkHttp and reports results through the callback given to the
 * constructor. postData and getData append a path to BuildVars.API_BASE_URI and parse the reply as
 * a JSON object for a VolleyResult, while getTextData takes a full URL and passes raw text to a
 * VolleyTextResult. Calls are enqueued, bodies are read on OkHttp's thread, and callbacks are
 * posted to the main looper. Failed statuses, I/O errors and unparsable JSON become notifyError
 * messages, but an exception while building a request is only logged and no callback fires.
 */
package org.telegram.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyNetwork {
    /**
     * Each constructor sets one of these two callbacks and leaves the other null.
     */
    private VolleyResult mResultCallback = null;
    private VolleyTextResult mTextResultCallback = null;
    private Context mContext;
    private OkHttpClient client;
    /**
     * Callbacks are posted here so callers can update views directly.
     */
    private Handler mainHandler;
    
    public VolleyNetwork(Context context, VolleyResult callback) {
        mResultCallback = callback;
        mContext = context;
        client = new OkHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Text callback constructor, used by getTextData. mResultCallback stays null.
     */
    public VolleyNetwork(Context context, VolleyTextResult callback) {
        mTextResultCallback = callback;
        mContext = context;
        client = new OkHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * The path is joined to API_BASE_URI with no separator added, and the payload is sent as its
     * JSON text.
     */
    public void postData(final String requestType, String path, JSONObject payload) {
        String url = BuildVars.API_BASE_URI + path;
        Log.d("TELO API", "POST URL: " + url);
        try {
            RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                payload.toString()
            );
            
            Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "TelochatApp.v." + BuildVars.BUILD_VERSION)
                .addHeader("Authorization", BuildVars.AUTH_KEY)
                .build();
            
            // enqueue returns at once; the methods below run on an OkHttp worker thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // string() reads and closes the body, so it runs here on the worker thread
                        // and only the text crosses to the main thread; with no VolleyResult set
                        // the text is read and nothing is delivered.
                        final String responseBody = response.body().string();
                        Log.d("TELO API", "POST Response: " + responseBody);
                        if (mResultCallback != null) {
                            mainHandler.post(() -> {
                                try {
                                    // A body that is not a JSON object, including an empty one,
                                    // becomes notifyError with the parser's message.
                                    JSONObject json = new JSONObject(responseBody);
                                    mResultCallback.notifySuccess(requestType, json);
                                } catch (JSONException e) {
                                    if (mResultCallback != null) {
                                        mResultCallback.notifyError(e.getMessage());
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e("TELO API", "POST Failed: " + response.code() + " " + response.message());
                        // Closing frees the connection; code and message live on the Response
                        // object itself, so the posted lambda can still read them.
                        response.close();
                        mainHandler.post(() -> {
                            if (mResultCallback != null) {
                                mResultCallback.notifyError("Error: " + response.code() + " " + response.message());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("TELO API", "POST Error: " + e.getMessage());
                    mainHandler.post(() -> {
                        if (mResultCallback != null) {
                            mResultCallback.notifyError(e.getMessage());
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Build-time errors such as a malformed URL or a null payload end here with only a log
            // line; the caller gets no callback.
            Log.e("TELO API", "POST Exception: " + e.getMessage());
        }
    }
    
    /**
     * Uses url as given, without the base URI, and hands success bodies as text to the
     * VolleyTextResult. On an instance built with a VolleyResult, successes are dropped and errors
     * go to that callback instead.
     */
    public void getTextData(final String requestType, String url) {
        Log.d("TELO API", "GET URL: " + url);
        try {
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "TelochatApp.v." + BuildVars.BUILD_VERSION)
                .addHeader("Authorization", BuildVars.AUTH_KEY)
                .build();
            
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read for every status before the status check, which then runs
                    // on the main thread.
                    final String responseBody = response.body().string();
                    mainHandler.post(() -> {
                        if (response.isSuccessful()) {
                            Log.d("TELO API", "GET Response: " + responseBody);
                            if (mTextResultCallback != null) {
                                mTextResultCallback.notifySuccess(requestType, responseBody);
                            }
                        } else {
                            Log.e("TELO API", "GET Failed: " + response.code() + " " + response.message());
                            if (mResultCallback != null) {
                                mResultCallback.notifyError("Error: " + response.code() + " " + response.message());
                            } else if (mTextResultCallback != null) {
                                mTextResultCallback.notifyError("Error: " + response.code() + " " + response.message());
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("TELO API", "GET Error: " + e.getMessage());
                    mainHandler.post(() -> {
                        if (mResultCallback != null) {
                            mResultCallback.notifyError(e.getMessage());
                        } else if (mTextResultCallback != null) {
                            mTextResultCallback.notifyError(e.getMessage());
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("TELO API", "GET Exception: " + e.getMessage());
        }
    }
    
    /**
     * Like postData but a GET without a body; it needs the VolleyResult constructor, since the
     * success path calls mResultCallback without a null check.
     */
    public void getData(final String requestType, String path) {
        String url = BuildVars.API_BASE_URI + path;
        Log.d("TELO API", "GET URL: " + url);
        try {
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "TelochatApp.v." + BuildVars.BUILD_VERSION)
                .addHeader("Authorization", BuildVars.AUTH_KEY)
                .build();
            
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String responseBody = response.body().string();
                        Log.d("TELO API", "GET Response: " + responseBody);
                        mainHandler.post(() -> {
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                mResultCallback.notifySuccess(requestType, jsonObject);
                            } catch (JSONException e) {
                                if (mResultCallback != null) {
                                    mResultCallback.notifyError(e.getMessage());
                                }
                            }
                        });
                    } else {
                        Log.e("TELO API", "GET Failed: " + response.code() + " " + response.message());
                        response.close();
                        mainHandler.post(() -> {
                            if (mResultCallback != null) {
                                mResultCallback.notifyError("Error: " + response.code() + " " + response.message());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("TELO API", "GET Error: " + e.getMessage());
                    mainHandler.post(() -> {
                        if (mResultCallback != null) {
                            mResultCallback.notifyError(e.getMessage());
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("TELO API", "GET Exception: " + e.getMessage());
        }
    }
}
