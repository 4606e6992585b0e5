// Stand-in for Google Play services (its client libraries work only through the Play services app, which this host lacks): only the members this app calls.
package com.google.android.gms.common.api;

/** A Play services API that a client is built with. */
public final class Api<O> {
}
