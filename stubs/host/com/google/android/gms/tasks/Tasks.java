// Stand-in for Google Play services (its client libraries work only through the Play services app, which this host lacks): only the members this app calls.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /**
     * Play services forbids the main thread; this does not.
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
