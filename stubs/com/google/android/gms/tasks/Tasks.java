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
        SettableTask<TResult> task = new SettableTask<>();
        task.setResult(result);
        return task;
    }

    /** A task that has failed with the given exception. */
    public static <TResult> Task<TResult> forException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        SettableTask<TResult> task = new SettableTask<>();
        task.setException(e);
        return task;
    }
}
