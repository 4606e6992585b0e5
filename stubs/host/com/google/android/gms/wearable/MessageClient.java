// Stand-in for Google Play services (its client libraries work only through the Play services app, which this host lacks): only the members this app calls.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/** Delivers each message to the connected node it is sent to, when that node listens for messages. */
public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private static int sNextRequestId = 1;

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Node target = null;
        int requestId;
        synchronized (NodeClient.class) {
            for (Node node : NodeClient.sConnectedNodes) {
                if (node.getId().equals(nodeId)) {
                    target = node;
                }
            }
            requestId = sNextRequestId++;
        }
        if (target == null) {
            return Tasks.forException(new IOException("Node " + nodeId + " is not connected"));
        }
        if (target instanceof OnMessageReceivedListener) {
            ((OnMessageReceivedListener) target).onMessageReceived(new MessageEvent(path, data));
        }
        return Tasks.forResult(requestId);
    }
}
