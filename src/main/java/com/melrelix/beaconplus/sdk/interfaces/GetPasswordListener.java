/*
 * Single-method callback that takes a password string.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface GetPasswordListener {
    void getPassword(String password);
}
