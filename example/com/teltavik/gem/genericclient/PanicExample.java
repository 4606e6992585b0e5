/*
 * Sends panic and OK alerts through Panic to the `ams` server and prints what the server receives.
 * run grants location permissions, stores panic settings and user info in Database.c_database, and
 * registers an address with GeocoderStandIn. It then feeds fixes through the shadowed
 * LocationManager and lets Panic.runLocation store them. Each sendPanic is followed by
 * awaitResult, which polls the application's broadcasts for the panic_complete intent, and by a
 * print of the last request the server got. The scenarios are a GPS fix, no location source, an
 * unanswering first server, and a recent last fix with Play services installed; lookupAddress is
 * then tried for a registered place and for an unregistered one.
 */
package com.teltavik.gem.genericclient;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.teltavik.gem.libraries.Database;
import com.teltavik.gem.libraries.LocationAddressLookup;
import com.teltavik.gem.libraries.LocationInfo;
import com.teltavik.gem.libraries.Panic;
import com.teltavik.gem.stubs.ams.AmsStandIn;
import com.teltavik.gem.stubs.geocoder.GeocoderStandIn;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** Panic and OK alerts to the AMS stand-in, with a GPS fix and its address. */
public class PanicExample {

    public static void run(Activity mainActivity) throws Exception {
        Application app = mainActivity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AmsStandIn ams = new AmsStandIn();
        // One network retry and two servers at the same address, the first used with GET and the
        // second with POST.
        Database.c_database.setPanicData(new JSONObject("{networkRetries:1, requestUrl:'ams/alert', panicRequestUrl:'ams/panic',"
                + " okRequestUrl:'ams/ok', templates:[{type:'panic', name:'Panic', id:'T-PANIC'}],"
                + " servers:[{address:'" + ams.address() + "', method:'get'}, {address:'" + ams.address() + "', method:'post'}]}"));
        // The user info lists two contacts, and only the second is marked as an emergency contact.
        Database.c_database.setPanicUserInfo(new JSONObject("{name:'Ann Smith', phoneNumber:'+1 555 0100', alternatePhoneNumber:'',"
                + " contacts:[{name:'Bob', number:'555-0101', email:'bob@example.com', isEmergencyContact:false},"
                + " {name:'Carol', number:'555-0102', email:'carol@example.com', isEmergencyContact:true}]}"));

        System.out.println("== runLocation, GPS fix 45.5017,-73.5673");
        Address place = new Address(Locale.US);
        place.setLatitude(45.5017);
        place.setLongitude(-73.5673);
        place.setAddressLine(0, "1 Rue Example");
        place.setAddressLine(1, "Montreal QC H2Y 1C6");
        // The same coordinates are looked up again at the end, where this address is expected to
        // be printed.
        GeocoderStandIn.addPlace(place);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only GPS is enabled, so the fix has to come through the GPS provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // runLocation runs before the fix is simulated, so the fix reaches whatever location
        // request it registered.
        Panic.runLocation();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5017);
        fix.setLongitude(-73.5673);
        fix.setAccuracy(8);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 200 times at 20 ms, about four seconds, because nothing here signals when
        // Panic has stored the fix.
        for (int i = 0; i < 200 && !Panic.getLocationUpdated(); i++) {
            Thread.sleep(20);
        }
        LocationInfo stored = Database.c_database.getLocation();
        System.out.println("stored: " + stored.getLat() + "," + stored.getLong() + " accuracy " + stored.getAccuracy()
                + " bearing " + stored.getBearing() + " '" + stored.getAddress() + "' " + stored.getUpdateTimeString());

        System.out.println("== sendPanic(0, \"Help\", \"\") after the fix");
        // Cleared so that awaitResult sees only this alert's result broadcast.
        shadowOf(app).clearBroadcastIntents();
        Panic.sendPanic(0, "Help", "");
        System.out.println("result broadcast: " + awaitResult(app));
        System.out.println("AMS received: " + ams.received());

        System.out.println("== sendPanic(1, \"\", \"\") with no location source");
        // GPS is now off as well, so both providers are disabled for this alert.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Panic.runLocation();
        Panic.sendPanic(1, "", "");
        System.out.println("result broadcast: " + awaitResult(app));
        System.out.println("AMS received: " + ams.received().get(ams.received().size() - 1));

        System.out.println("== First server does not answer");
        // Takes a free address and then stops that server, so requests to the first server cannot
        // be answered. The printout shows whether the second server still receives the alert.
        AmsStandIn down = new AmsStandIn();
        String downAddress = down.address();
        down.stop();
        Database.c_database.setPanicData(new JSONObject("{networkRetries:1, panicRequestUrl:'ams/panic', servers:[{address:'"
                + downAddress + "'}, {address:'" + ams.address() + "', method:'post'}]}"));
        Panic.sendPanic(0, "", "");
        System.out.println("result broadcast: " + awaitResult(app));
        System.out.println("AMS received: " + ams.received().get(ams.received().size() - 1));

        System.out.println("== runLocation with Play services, last fix 45.5088,-73.554 taken 2 s ago");
        Location fresh = new Location(LocationManager.GPS_PROVIDER);
        fresh.setLatitude(45.5088);
        fresh.setLongitude(-73.554);
        fresh.setAccuracy(5);
        // Dated two seconds in the past, so it serves as a recent fix that already exists rather
        // than a new update.
        fresh.setTime(System.currentTimeMillis() - 2000);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fresh);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // From here the package manager reports com.google.android.gms as installed for the next
        // runLocation.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Panic.runLocation();
        shadowOf(Looper.getMainLooper()).idle();
        stored = Database.c_database.getLocation();
        System.out.println("stored: " + stored.getLat() + "," + stored.getLong() + " accuracy " + stored.getAccuracy()
                + " '" + stored.getAddress() + "' " + stored.getUpdateTimeString());
        Panic.sendPanic(0, "", "");
        System.out.println("result broadcast: " + awaitResult(app));
        System.out.println("AMS received: " + ams.received().get(ams.received().size() - 1));
        ams.stop();

        System.out.println("== lookupAddress");
        // Only latitude and longitude matter here; the other LocationInfo fields are zero or
        // empty. 10.0,10.0 has no registered place.
        System.out.println("45.5017,-73.5673: " + LocationAddressLookup.lookupAddress(new LocationInfo(45.5017, -73.5673, 0, 0, "", 0)));
        System.out.println("10.0,10.0: " + LocationAddressLookup.lookupAddress(new LocationInfo(10.0, 10.0, 0, 0, "", 0)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the alert's result broadcast and gives its "result". */
    private static String awaitResult(Application app) throws InterruptedException {
        // 500 polls of 20 ms allow about ten seconds. The list is copied before iterating because
        // alerts finish on other threads that may add broadcasts in the meantime. "none" means no
        // result arrived in time.
        for (int i = 0; i < 500; i++) {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if ("com.teltavik.gem.genericclient.panic_complete".equals(intent.getAction())) {
                    // Clearing keeps this result from being matched again by the next call.
                    shadowOf(app).clearBroadcastIntents();
                    return intent.getStringExtra("result");
                }
            }
            Thread.sleep(20);
        }
        return "none";
    }
}
