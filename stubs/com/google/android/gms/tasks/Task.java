/*
 * Stand-in for Google Play services' Task: the result of an asynchronous call, with
 * listeners for completion, success and failure. Listeners run on the main thread (a Handler on
 * the main Looper), also when the task has already completed, as Play services does by default.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    /** True once the task has a result or an exception. */
    public abstract boolean isComplete();

    /** True when the task completed with a result (not an exception). */
    public abstract boolean isSuccessful();

    /**
     * The result of a successful task. Throws IllegalStateException while pending and
     * RuntimeExecutionException (wrapping the cause) when the task failed.
     */
    public abstract TResult getResult();

    /** The failure of a failed task, else null. */
    public abstract Exception getException();

    /** Calls the listener on the main thread once the task completes, whatever the outcome. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /** Calls the listener on the main thread with the result if the task succeeds. */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    /** Calls the listener on the main thread with the exception if the task fails. */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
