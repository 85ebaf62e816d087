/*
 * Turns each RequestConfig into a Volley request on a single queue. Each request gets a Basic
 * Authorization header built from the publishable key and a JSON body, and the config's listeners
 * receive replies and errors. Volley itself never retries a 401: the retry policy rethrows auth
 * failures, and deliverError resends the same config, counting attempts on the config itself.
 */
package com.dranetec.sdk.networking;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends RequestConfigs with Volley to the server that the system property "dranetec.server.url"
 * names. A 401 is sent again while the config's retries on auth failure last.
 */
public class NetworkClient {
    private final RequestQueue mRequestQueue;
    private final String mAuthorization;

    public NetworkClient(Context context, String publishableKey) {
        mRequestQueue = Volley.newRequestQueue(context);
        // The key alone is the Basic credential, encoded as UTF-8 and then Base64. NO_WRAP keeps
        // line breaks out of the value, which a header cannot hold.
        mAuthorization = "Basic " + Base64.encodeToString(publishableKey.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Sends config, if any; retries is the number of retries on network errors. */
    public void send(final RequestConfig config, final int retries) {
        // A null config is ignored, and no listener is called.
        if (config == null) return;
        // Read on every send, so setting the property changes the server for the next request, 401
        // resends included.
        String baseUrl = System.getProperty("dranetec.server.url", "https://api.dranetec.com/v1/");
        // No error listener is given to Volley, because the overridden deliverError below routes
        // errors itself.
        Request<JsonObject> request = new Request<JsonObject>(config.requestMethod, baseUrl + config.getUrl(), null) {
            @Override
            public Map<String, String> getHeaders() {
                // Copies the config's headers so the config's map is left unchanged. Authorization
                // is put last and replaces any header of that name.
                Map<String, String> headers = new HashMap<>(config.additionalHeaders);
                headers.put("Authorization", mAuthorization);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // getRequestBody must return the JSON as a String for this cast.
                return ((String) config.getRequestBody()).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
                JsonElement body = JsonParser.parseString(new String(response.data, StandardCharsets.UTF_8));
                // A reply that is valid JSON but not an object, such as an array, reaches the
                // listener as an empty object. The null cache entry means the reply is not cached.
                return Response.success(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), null);
            }

            @Override
            protected void deliverResponse(JsonObject response) {
                config.getListener().onResponse(response);
            }

            @Override
            public void deliverError(VolleyError error) {
                // Example: with a limit of 2 and a key refused each time, the config goes out
                // three times (count 0, 1, 2), and only the third 401 reaches the error listener.
                // The count is never reset, so a reused config starts where it stopped. A 403 goes
                // straight to the error listener.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401
                        && config.currentRetryCount < RequestConfig.MAX_RETRY_COUNT_ON_AUTH_FAILURE) {
                    config.currentRetryCount++;
                    // Each resend builds a new Request with the same retries, so every resend gets
                    // its own network retries again.
                    send(config, retries);
                } else {
                    config.getErrorListener().onErrorResponse(error);
                }
            }
        };
        // Volley would also retry a 401; those retries are counted above instead.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, retries, 1f) {
            @Override
            public void retry(VolleyError error) throws VolleyError {
                if (error instanceof AuthFailureError) throw error;
                super.retry(error);
            }
        });
        // Caching is off, so every send reaches the server.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }
}
