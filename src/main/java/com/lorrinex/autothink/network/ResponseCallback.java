package com.lorrinex.autothink.network;

import retrofit2.Call;

/**
 * Starts an asynchronous call and carries the tag through to the result.
 */
public interface ResponseCallback {
    void enqueue(Call call, String tag);

}
