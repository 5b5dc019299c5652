/*
 * Sends HTTP requests to a REST service through the async-http library and reports the outcome
 * only through log output. invokeWSGet and invokeWSPost each build a fresh AsyncHttpClient, append
 * the caller's path to SERVICE_URL and return at once. The response arrives later on a handler,
 * which forwards the body to onSuccessDo or the status code to onFailureDo. Those two public hooks
 * hold the shared result handling, so a subclass can override them to act on responses.
 */
package com.selrario.bus.rest;

import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestUtil {

    /**
     * Read once at class load: the bus.service.url system property wins, otherwise the built-in
     * default is used. Paths are appended without a separator, and the default already ends with a
     * slash, so callers pass paths without a leading one.
     */
    private static final String SERVICE_URL = System.getProperty("bus.service.url", "http://203.0.113.10:8080/busEscolar/webresources/");

    protected void onCreate(Bundle savedInstanceState) {

    }


    public void invokeWSGet(RequestParams params, final String urlServicio) {

        try {
            AsyncHttpClient client = new AsyncHttpClient();
            // Only GET sets an Accept header; POST declares its body type through the contentType
            // argument instead.
            client.addHeader("Accept", "application/json");
            client.get(SERVICE_URL + urlServicio, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    Log.d("invokeWSGet", "success");
                    onSuccessDo(response);
                }

                @Override
                public void onFailure(int statusCode, Throwable error, String content) {
                    try {
                        Log.d("RESTUTIL", "onFailure");
                        // Log rejects null messages, so keep failure handling reachable
                        Log.d("RESTUTIL", String.valueOf(content));
                        Log.d("RESTUTIL", String.valueOf(error != null ? error.getMessage() : null));
                        onFailureDo(statusCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Covers only errors raised while building and dispatching the request; network and
            // HTTP errors arrive later through onFailure.
            Log.d("RestUtil", "catch error: " + e.toString());
        }
    }


    public void invokeWSPost(JSONObject json, final String urlServicio) {
        try {

            AsyncHttpClient client = new AsyncHttpClient();
            Log.d("RestUtil", "invokeWSPost ");
            // Serialises the whole object into the request body. A null json throws here and is
            // caught below, so no request is sent and neither hook runs.
            StringEntity entity = new StringEntity(json.toString());
            client.post(null,
                    SERVICE_URL + urlServicio, entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d("REstUtil-invokeWSPost","success");
                            onSuccessDo(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error, String content) {

                            try {
                                Log.d("onFailure", "onFailure");
                                onFailureDo(statusCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
        } catch (Exception e) {
            Log.d("RestUtil", "catch error: " + e.toString());
        }
    }

    public void onSuccessDo(Object json) {
        try {
            // The checked types are disjoint, so at most one line is logged. An object of any
            // other type, or null, logs nothing.
            if (json instanceof JSONArray) {
                Log.d("instanceof", "JSONArray " + json.toString());
            }

            if (json instanceof JSONObject) {
                Log.d("instanceof", "JSONObject " + json.toString());

            }

            if (json instanceof Integer) {
                Log.d("instanceof", "Integer " + json.toString());
            }

            if (json instanceof String) {
                Log.d("instanceof", "String " + json);
            }


        } catch (Exception e) {
            Log.d("RestUtil", "Toast error ");
            e.printStackTrace();
        }
    }

    public void onFailureDo(int statusCode) {
        // When Http response code is '404'
        if (statusCode == 404) {
            Log.d("invokeWSGet","Requested resource not found");
        }
        // When Http response code is '500'
        else if (statusCode == 500) {
            Log.d("invokeWSGet","Something went wrong at server end");
        }
        // When Http response code other than 404, 500
        else {
            Log.d("invokeWSGet","Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running]");
        }
    }


}
