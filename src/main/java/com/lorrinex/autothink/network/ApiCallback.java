package com.lorrinex.autothink.network;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Receives each result together with the tag given to enqueue, so one handler can tell calls
 * apart.
 */
public interface ApiCallback {
    void onResponse(Call call, Response response, String tag);
    void onFailure(Call call, java.lang.Throwable t, String tag);
}
