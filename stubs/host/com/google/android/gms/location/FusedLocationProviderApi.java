// Stand-in for Google Play services (its client libraries work only through the Play services app, which this host lacks): only the members this app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/** Fuses the device's own providers: hands each call on to Android's LocationManager. */
public class FusedLocationProviderApi {

    /** The newest last-known fix of the GPS and network providers, or null. */
    static Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public Location getLastLocation(GoogleApiClient client) {
        // Works unconnected; Play services throws unless the client is connected.
        return getLastLocation(client.getContext());
    }

    /** GPS for high accuracy, else the network provider; stops after the request's number of updates. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // Ignores the fastest interval, which Play services honours.
        manager.requestLocationUpdates(provider, request.mInterval, 0, new android.location.LocationListener() {
            private int mUpdates;

            @Override
            public void onLocationChanged(Location location) {
                if (++mUpdates >= request.mNumUpdates) {
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }
        }, looper);
    }
}
