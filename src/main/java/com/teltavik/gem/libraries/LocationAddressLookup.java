/*
 * Turns a location's coordinates into readable address text with the platform Geocoder, asking for
 * at most one match and formatting it through Panic.buildFullAddress.
 */
package com.teltavik.gem.libraries;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.util.List;

public class LocationAddressLookup {
	/**
	 * Returns Unknown when no match comes back or when any step throws, including a missing
	 * Database context; errors are only logged.
	 */
	public static String lookupAddress(LocationInfo location) {
        String address = "Unknown";
        try {
            Geocoder geocoder = new Geocoder(Database.c_database.m_context);

            Log.d("GEMClient", "Trying to update location address...");
            List<Address> addresses = geocoder.getFromLocation(
                    location.getLat(), location.getLong(), 1);
            if (addresses != null && addresses.size() > 0) {

                Address addr = addresses.get(0);

                address = Panic.buildFullAddress(addr);

                Log.d("GEMClient", "Got address! Updated address: " + address);

            }
        } catch (Exception e) {
            Log.d("GEMClient", "Error updating address: " + e.toString());
            e.printStackTrace();
        }
        return address;
	}
}
