/*
 * Holds the namespace and instance IDs of a UID frame and checks both before they are written.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;

public class UidFrame extends MinewFrame {
    private String namespaceId;
    private String instanceId;

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public boolean checkWriteData() {
        // The null checks run first, so the FrameUtils checks never get null. The namespace is 10
        // bytes and the instance is 6 bytes, e.g. 0102030405060708090A and 0B0C0D0E0F10.
        return namespaceId != null && instanceId != null
                && FrameUtils.checkNamespaceId(namespaceId) && FrameUtils.checkInstanceId(instanceId);
    }
}
