// Stand-in for Google Play services (its client libraries work only through the Play services app, which this host lacks): only the members this app calls.
package com.google.android.gms.wearable;

/** A device (a watch) on the Wearable network. */
public interface Node {
    String getId();
}
