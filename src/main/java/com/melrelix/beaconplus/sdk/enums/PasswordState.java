/*
 * Whether a device asks for a password before use.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum PasswordState {
    PASSWORD_REQUIRE, PASSWORD_NO
}
