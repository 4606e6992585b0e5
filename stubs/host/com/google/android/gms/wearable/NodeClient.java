// Stand-in for Google Play services (its client libraries work only through the Play services app, which this host lacks): only the members this app calls.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** Keeps the watches paired with this phone in memory; a watch joins with connectNode. */
public class NodeClient {
    static final List<Node> sConnectedNodes = new ArrayList<>();

    public static synchronized void connectNode(Node node) {
        sConnectedNodes.add(node);
    }

    public static synchronized void disconnectNode(Node node) {
        sConnectedNodes.remove(node);
    }

    public Task<List<Node>> getConnectedNodes() {
        synchronized (NodeClient.class) {
            return Tasks.forResult(new ArrayList<>(sConnectedNodes));
        }
    }
}
