/*
 * Checked exception that carries a numeric error code next to its message, read back through
 * getErrorCode.
 */
package com.melrelix.beaconplus.sdk.exception;

public class MTException extends Exception {
    private final long errorCode;

    public MTException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
