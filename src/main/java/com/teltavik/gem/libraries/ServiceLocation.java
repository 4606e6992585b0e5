/*
 * Reacts to a Google Play services location connection by producing one location fix for Panic.
 * onConnected reads the last known fix from Panic.c_locationclient and, if it is younger than
 * Constants.MAX_LOCATION_AGE seconds, stores it through Panic.saveLocation. Otherwise it marks
 * Panic as updating and starts a thread that requests a single high-accuracy update and also
 * checks the newer provider client's last fix. Any fix reaches onLocationChanged, which on its own
 * thread hands it to Panic, clears the updating flag and disconnects the shared client. State
 * lives in static fields on Panic and Database, which must be set up before the connection
 * callback fires.
 */
package com.teltavik.gem.libraries;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;

import java.util.Date;

public class ServiceLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, MessageClient.OnMessageReceivedListener {
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Static, so every instance shares one request; each stale lookup replaces it.
     */
    private static LocationRequest c_locationrequest;


    public ServiceLocation() {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected to location service");

        try {
            // Uses the older GoogleApiClient API on the shared Panic client, which is connected at
            // this point because this is the connection callback.
            Location location = LocationServices.FusedLocationApi.getLastLocation(Panic.c_locationclient);
            boolean useOldLocation = false;
            String sAddress = "";
            if (location == null) {
                // A placeholder named after Strings.UNKNOWN keeps the age check and logging below
                // free of null checks; its coordinates are zero.
                location = new Location(Strings.UNKNOWN);
                Log.d(TAG, "Could use old location - it is null. Using default location.");
            }
            Log.d(TAG, "Last Known Location :" + location.getLatitude() + "," + location.getLongitude());
            sAddress = Panic.getOldAddress(location);
            // Check how long ago location was...

            Date d = new Date();
            // Milliseconds to whole seconds, for example now 1,000,000 ms and fix time 994,000 ms
            // gives 6 seconds; the placeholder has time 0, so its age is roughly the seconds since
            // the epoch.
            long locationAgeSeconds = (d.getTime() - location.getTime()) / 1000;

            Log.d(TAG, "Old location is " + locationAgeSeconds + " seconds old.");
            if (locationAgeSeconds < Constants.MAX_LOCATION_AGE)
            {
                Log.d(TAG, "Using old location.");
                useOldLocation = true;
                Panic.saveLocation(location, sAddress);
                Panic.setLocationUpdated(true);
                Panic.setUpdatingLocation(false);
            } else {
                Log.d(TAG, "Old location is stale, starting service location lookup.");
                // The flag stays set until onLocationChanged receives a non-null fix.
                Panic.setUpdatingLocation(true);
            }

            if (!useOldLocation) {
                Runnable runnable =
                        () -> {
                            long smallestFinalInterval = 0;
                            Log.d(TAG, "Old location out of date, started service request for location update");
                            // 80 percent of the countdown, used as milliseconds with a 5000 ms
                            // floor: countdown 10000 gives 8000, countdown 3000 gives 2400, which
                            // the floor raises to 5000.
                            smallestFinalInterval = Math.round(Database.c_database.getCountdownTime() * 0.8);
                            c_locationrequest = new LocationRequest();
                            c_locationrequest.setFastestInterval((5000 > smallestFinalInterval) ? 5000
                                    : smallestFinalInterval);
                            // One update ends the request, so this request calls onLocationChanged
                            // at most once.
                            c_locationrequest.setNumUpdates(1);
                            c_locationrequest.setInterval((5000 > smallestFinalInterval) ? 5000 : smallestFinalInterval);

                            c_locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            try {
                                // Callbacks are delivered on the main looper; onLocationChanged
                                // then moves the work onto its own thread.
                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        Panic.c_locationclient,
                                        c_locationrequest,
                                        Panic.c_serviceLocation,
                                        Looper.getMainLooper());

                                mFusedLocationClient
                                        = LocationServices.getFusedLocationProviderClient(Database.c_database.m_context);

                                // Check if the Location Permissions are granted. Request the permissions if not.
                                if (ActivityCompat.checkSelfPermission(Database.c_database.m_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(Database.c_database.m_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    String[] permissionRequest = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

                                    // Request code 1000 is what the activity's permission result
                                    // callback will see; returning skips only the second lookup,
                                    // because the update request above is already registered.
                                    ActivityCompat.requestPermissions(Database.c_database.m_activity,
                                            permissionRequest,
                                            1000);
                                    return;
                                }

                                // NEW LOCATION LOOKUP: as above, only a last fix under 10 s old is used
                                mFusedLocationClient.getLastLocation().addOnSuccessListener(lastLocation -> {
                                    // Only a recent fix is forwarded; an older or missing one is
                                    // ignored and the pending single update supplies the result
                                    // instead.
                                    if (lastLocation != null && (new Date().getTime() - lastLocation.getTime()) / 1000 < Constants.MAX_LOCATION_AGE) {
                                        onLocationChanged(lastLocation);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        };

                // Runs the request setup off the connection callback thread, so onConnected
                // returns without waiting for it.
                Thread locationLookupThread = new Thread(runnable);
                locationLookupThread.start();
            }

            if (useOldLocation) {
                // Result is not used; fails into the catch below if no address was found.
                useOldLocation = !sAddress.equals(Strings.UNKNOWN);
            }

        } catch (Exception e) {
            Log.d(TAG, "Erorr initiating location lookup: " + e.toString());
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    public void onDisconnected() {
        Log.d(TAG, "Location service disconnected.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        Log.d(TAG, "Location service failure.");

    }

    @Override
    public void onLocationChanged(final Location location) {
        // A new thread for each fix, so Panic's state is written from that thread and not from the
        // caller's.
        Thread locationThread = new Thread()
        {
            @Override
            public void run()
            {
                // A null fix leaves Panic's flags as they are, but the client is still
                // disconnected below.
                if (location != null) {
                    Log.d(TAG, "Location service change :" + location.getLatitude() + "," + location.getLongitude());

                    Panic.setLocation(location);
                    Panic.setLocationUpdated(true);
                    Panic.setUpdatingLocation(false);
                }

                // Disconnecting after any fix ends the session, so one connection yields at most
                // one stored result.
                try {
                    Panic.c_locationclient.disconnect();
                } catch (Exception excep) {
                    // If disconnect throws, the shared reference is cleared instead of being left
                    // in an unknown state.
                    Panic.c_locationclient = null;
                }

            }
        };
        locationThread.start();
    }

    /**
     * Called when a message has been received.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

}
