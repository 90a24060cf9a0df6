/*
 * Stand-in for Google Play services' Task: the result of an asynchronous call, with
 * listeners for completion, success and failure. The other stand-ins answer at once (through
 * Android's own services or in memory), so a task is complete when it is made (see Tasks).
 * Listeners run on the main thread (a Handler on the main Looper), as Play services does by
 * default for a completed task.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    /** A task that succeeded with the result (exception null) or failed with the exception. */
    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** True when the task completed with a result (not an exception). */
    public boolean isSuccessful() {
        return exception == null;
    }

    /** Calls the listener on the main thread, whatever the outcome. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return post(() -> listener.onComplete(this));
    }

    /** Calls the listener on the main thread with the result if the task succeeded. */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return exception == null ? post(() -> listener.onSuccess(result)) : this;
    }

    /** Calls the listener on the main thread with the exception if the task failed. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return exception != null ? post(() -> listener.onFailure(exception)) : this;
    }

    private Task<TResult> post(Runnable listenerCall) {
        new Handler(Looper.getMainLooper()).post(listenerCall);
        return this;
    }
}
