/*
 * Describes HTTP calls for a Volley-based client: each RequestConfig holds a tag, URL, JSON body,
 * HTTP method, success and error listeners, extra headers and a retry counter. Static factories
 * build event and geotag POSTs, a device-info PATCH and a sync GET. The two list-based factories
 * pass through addDeviceIdAndSdkVersion, which stamps each JSON object in the list with the device
 * id and a cached sdk_version source object. Factories return null instead of a config when input
 * is unusable, so callers must check. getRequestBody serializes the stored body with the Gson from
 * Injector.
 */
package com.dranetec.sdk.networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dranetec.sdk.logger.HTLogger;
import com.dranetec.sdk.models.DeviceInfo;
import com.dranetec.sdk.models.Event;
import com.dranetec.sdk.models.Geotag;
import com.dranetec.sdk.utils.Injector;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class RequestConfig {
    /**
     * Created empty and never filled by this class; package code can add headers to it.
     */
    final HashMap<String, String> additionalHeaders;
    /**
     * Neither this limit nor currentRetryCount below is compared or changed in this class, so the
     * retry rule lives in the package code that reads them.
     */
    final static Integer MAX_RETRY_COUNT_ON_AUTH_FAILURE = 2;
    final JsonElement requestBody;
    private final String mTag;
    private final String url;
    private final Response.Listener<JsonObject> mResponseListener;
    /**
     * Not final, unlike the response listener, because setErrorListener may replace it after
     * construction.
     */
    private Response.ErrorListener mErrorListener;
    Integer currentRetryCount = 0;
    final int requestMethod;

    RequestConfig(String tag, String url, JsonElement requestBody, Response.Listener<JsonObject> responseListener, Response.ErrorListener errorListener, int method) {

        mTag = tag;
        this.url = url;
        mResponseListener = responseListener;
        mErrorListener = errorListener;
        this.requestMethod = method;
        this.additionalHeaders = new HashMap<>();
        this.requestBody = requestBody;

    }

    /**
     * POSTs to urlBase unchanged. Returns null when the list is empty, does not serialize to a
     * JSON array, or deviceId is null. The TypeToken tells Gson to serialize the elements as
     * List<Event>.
     */
    public static RequestConfig createRequestConfig(String tag, String urlBase, String deviceId, List<Event> events,
                                                    Response.Listener<JsonObject> listener, Response.ErrorListener errorListener, Gson gson) {
        Type eventListType = new TypeToken<List<Event>>() {
        }.getType();

        JsonArray jsonArray = addDeviceIdAndSdkVersion(deviceId, events, tag, gson, eventListType);
        if (jsonArray == null) {
            return null;
        }
        return new RequestConfig(tag, urlBase, jsonArray, listener, errorListener, Request.Method.POST);

    }

    /**
     * No slash is inserted, so a base of "devices/" and id "abc" give "devices/abc", while a base
     * of "devices" gives "devicesabc". Returns null when the tree is not a JSON object (a null
     * deviceInfo becomes JsonNull) or deviceId is null; the shape check runs first.
     */
    public static RequestConfig createRegisterDeviceRequest(String tag, String urlBase, String deviceId, DeviceInfo deviceInfo,
                                                            Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        JsonElement deviceInfoData = Injector.INSTANCE.getGson().toJsonTree(deviceInfo);
        if (!(deviceInfoData instanceof JsonObject)) {
            HTLogger.e(tag, "Invalid device info format");
            return null;
        }
        if (deviceId == null) {
            return null;
        }
        ((JsonObject) deviceInfoData).addProperty("device_id", deviceId);
        String url = urlBase + deviceId;
        HTLogger.d(tag, "Device info url is " + url);
        return new RequestConfig(tag, url, deviceInfoData, listener, errorListener, Request.Method.PATCH);
    }

    public static RequestConfig createSyncDeviceRequest(String tag, String urlBase, Response.Listener<JsonObject> listener,
                                                        Response.ErrorListener errorListener) {
        // The body is an empty JSON object, so getRequestBody yields "{}".
        return new RequestConfig(tag, urlBase, new JsonObject(), listener, errorListener, Request.Method.GET);
    }

    public static RequestConfig createPostCustomEventsRequest(String tag, String urlBase, String deviceId, List<Geotag> events, Gson gson, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {

        Type geotagListType = new TypeToken<List<Geotag>>() {}.getType();

        JsonArray jsonArray = addDeviceIdAndSdkVersion(deviceId, events, tag, gson, geotagListType);
        if (jsonArray == null) {
            return null;
        }
        String geotagUrl;
        // Adds a '/' only when it is missing, so "geo" and "geo/" both become "geo/abc" for id
        // "abc". A null deviceId never gets here because the helper has already returned null.
        if (urlBase.endsWith("/")) {
            geotagUrl = urlBase + deviceId;
        } else {
            geotagUrl = urlBase + "/" + deviceId;
        }
        return new RequestConfig(tag, geotagUrl, jsonArray, listener, errorListener, Request.Method.POST);

    }

    /**
     * Returns a JSON string rather than the JsonElement, serialized again on each call.
     */
    public Object getRequestBody() {
        return Injector.INSTANCE.getGson().toJson(requestBody);
    }

    public String getTag() {
        return mTag;
    }

    public String getUrl() {
        return url;
    }

    public Response.Listener<JsonObject> getListener() {
        return mResponseListener;
    }


    Response.ErrorListener getErrorListener() {
        return mErrorListener;
    }


    void setErrorListener(Response.ErrorListener errorListener) {
        this.mErrorListener = errorListener;
    }

    /**
     * Checks run in order: empty list, then non-array serialization, then null deviceId; each
     * returns null, and a null list throws at isEmpty. Elements that are not objects pass through
     * unchanged. Changes land in the tree built here, not in the caller's objects.
     */
    private static JsonArray addDeviceIdAndSdkVersion(String deviceId, List<?> events, final String TAG, Gson gson, Type eventListType) {

        if (events.isEmpty()) {
            return null;
        }

        JsonElement eventsListJsonElement = gson.toJsonTree(events, eventListType);
        if (!(eventsListJsonElement instanceof JsonArray)) {
            HTLogger.e(TAG, "Invalid events argument, should be of list type but got: " + events);
            return null;
        }
        if (deviceId == null) {
            return null;
        }
        JsonArray jsonArray = (JsonArray) eventsListJsonElement;

        for (JsonElement jsonElement : jsonArray) {
            if (jsonElement.isJsonObject()) {
                // Each element gets the same cached JsonObject, not a new one per element.
                jsonElement.getAsJsonObject().add("source", getEventsSource());
                jsonElement.getAsJsonObject().addProperty("device_id", deviceId);
            }
        }
        return jsonArray;
    }

    /**
     * Built on first use and then reused; volatile so a thread reading it outside the lock sees
     * the object only after it is filled.
     */
    private static volatile JsonObject sEventsSource = null;
    private final static Object sEventsSourceGuard = new Object();

    private static JsonObject getEventsSource() {
        if (sEventsSource == null) {
            synchronized (sEventsSourceGuard) {
                // Filled before it is published, so no thread sees it empty or changing.
                final JsonObject source = new JsonObject();
                source.addProperty("sdk_version", "Android 5.4.0");
                sEventsSource = source;
            }
        }
        return sEventsSource;
    }

    @Override
    public String toString() {
        return "RequestConfig{" +
                "additionalHeaders=" + additionalHeaders +
                ", maxRetryCountOnAuthFailure=" + MAX_RETRY_COUNT_ON_AUTH_FAILURE +
                ", requestBody=" + requestBody +
                ", TAG='" + mTag + '\'' +
                ", url='" + url + '\'' +
                ", mResponseListener=" + mResponseListener +
                ", mErrorListener=" + mErrorListener +
                ", currentRetryCount=" + currentRetryCount +
                ", requestMethod=" + requestMethod +
                '}';
    }

}
