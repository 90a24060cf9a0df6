/*
 * Stand-in for Google Play services' Tasks: factories for tasks that are already complete. The
 * other stand-ins answer at once (through Android's own services or in memory), so they build
 * their results here.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    /** A task that has succeeded with the given result (null allowed). */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** A task that has failed with the given exception. */
    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
