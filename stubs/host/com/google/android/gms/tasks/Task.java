// Stand-in for Google Play services (its client libraries work only through the Play services app, which this host lacks): only the members this app calls.
package com.google.android.gms.tasks;

/** A task whose work is already done: it holds its result or the exception that ended it. */
public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public TResult getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            // Runs inline; Play services calls on the main thread.
            listener.onSuccess(mResult);
        }
        return this;
    }
}
