/*
 * Stores the connection's write callback and an enum-keyed map of pending callbacks; the getter
 * hands out the map itself.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;

import java.util.EnumMap;
import java.util.Map;

/**
 * LineBeacon key operations of a connection: the callback waiting for each key's result.
 */
public class SlotHandler {
    private final MTWriteOperateCallback writeCallback;
    /**
     * EnumMap keeps at most one callback per key; a second put replaces the first.
     */
    private final Map<LineBeaconEnum, MTCOperationCallback> lineBeaconCallbacks = new EnumMap<>(LineBeaconEnum.class);

    SlotHandler(MTWriteOperateCallback writeCallback) {
        this.writeCallback = writeCallback;
    }

    public Map<LineBeaconEnum, MTCOperationCallback> getLineBeaconCallbacks() {
        return lineBeaconCallbacks;
    }
}
