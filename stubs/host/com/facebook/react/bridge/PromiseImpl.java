// Stand-in for the React Native bridge (the RN runtime cannot run on the JVM): only the members this app calls.
package com.facebook.react.bridge;

/** The JS side of a promise: keeps what the module settled it with, for the caller to read. */
public class PromiseImpl implements Promise {
    private boolean mSettled;
    private boolean mResolved;
    private Object mValue;
    private String mRejectMessage;

    @Override
    public synchronized void resolve(Object value) {
        mSettled = true;
        mResolved = true;
        mValue = value;
        notifyAll();
    }

    @Override
    public synchronized void reject(String code, String message) {
        mSettled = true;
        mRejectMessage = message;
        notifyAll();
    }

    @Override
    public synchronized void reject(Throwable throwable) {
        // The message is toString() here; React Native passes getMessage() and a default error
        // code.
        reject(null, throwable.toString());
    }

    public synchronized boolean isSettled() {
        return mSettled;
    }

    public synchronized Object getValue() {
        return mValue;
    }

    /** "resolved: value", "rejected: message" or "pending". */
    @Override
    public synchronized String toString() {
        return !mSettled ? "pending" : mResolved ? "resolved: " + mValue : "rejected: " + mRejectMessage;
    }
}
