/*
 * Wraps Retrofit's enqueue so each call's outcome is timed and logged through EventLogger, then
 * handed with its tag to an ApiCallback. Responses are timed from OkHttp's send and receive
 * timestamps. Failures are timed from the wall clock at enqueue and logged with code 500 and the
 * exception message. Errors thrown while logging are caught, so delivery to the listener still
 * happens.
 */
package com.lorrinex.autothink.network;

import com.lorrinex.autothink.util.EventLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimedCallback implements ResponseCallback {
    private ApiCallback listener;
    private EventLogger analytics;

    public TimedCallback(ApiCallback listener, EventLogger analytics) {
        this.listener = listener;
        this.analytics = analytics;
    }

    @Override
    public void enqueue(Call call, String tag) {
        // Used only in onFailure, where no raw response exists to supply timestamps.
        long startTime = System.currentTimeMillis();

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && analytics != null) {
                    try {
                        // True only for codes 200–299, yet non-2xx replies still arrive here
                        // rather than in onFailure.
                        boolean isSuccessful = response.isSuccessful();
                        long receivedAt = response.raw().receivedResponseAtMillis();
                        long sentAt = response.raw().sentRequestAtMillis();
                        // Example: sent at 1000 ms and received at 1250 ms gives 250 ms. Time
                        // spent queued or connecting before the request was sent is left out.
                        long duration = receivedAt - sentAt;
                        String path = call.request().url().encodedPath();
                        analytics.logApiPerformance(path, isSuccessful, response.code(), "", duration);
                    } catch (Exception e) {

                    }

                }
                
                // Runs whether or not logging succeeded; a null listener throws
                // NullPointerException here.
                listener.onResponse(call,response, tag);
            }


            @Override
            public void onFailure(Call call, Throwable t) {
                if (analytics != null) {
                    try {
                        String message = t.getMessage();
                        String path = call.request().url().encodedPath();
                        // 500 is a fixed code, not a server status: this path has no HTTP
                        // response, only a network or conversion error.
                        analytics.logApiPerformance(path, false, 500, message, System.currentTimeMillis() - startTime);
                    } catch (Exception e) {

                    }
                }
                listener.onFailure(call, t, tag);
            }

        });
    }
}
