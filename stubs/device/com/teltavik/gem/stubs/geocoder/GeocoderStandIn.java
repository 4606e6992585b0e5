// Stand-in for the device's geocoding service, because Robolectric's Geocoder keeps its answers on
// each Geocoder object and the app makes a new one for every lookup: one table of known places,
// shared by every Geocoder, that a reverse lookup searches for the places near the point.
package com.teltavik.gem.stubs.geocoder;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    /** How far from a place a point may be and still get its address, in metres. */
    public static final float NEAR_METRES = 100;

    private static final List<Address> PLACES = new CopyOnWriteArrayList<>();

    /** Makes an address known at its own latitude and longitude. */
    public static void addPlace(Address place) {
        PLACES.add(place);
    }

    /** The known places within NEAR_METRES of the point, nearest first, at most maxResults. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        for (Address place : PLACES) {
            // Latitude and longitude are not range-checked here; Android's Geocoder throws
            // IllegalArgumentException when they are out of range.
            if (distance(place, latitude, longitude) <= NEAR_METRES) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return near.subList(0, Math.min(maxResults, near.size()));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] metres = new float[1];
        Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
        return metres[0];
    }
}
