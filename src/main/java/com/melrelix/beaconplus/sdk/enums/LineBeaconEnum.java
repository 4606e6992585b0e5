/*
 * Names which of two key settings is meant; these values carry no codes.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum LineBeaconEnum {
    HWIDAndVendorKey, LotKey
}
