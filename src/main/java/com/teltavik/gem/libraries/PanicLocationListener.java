/*
 * Waits for a location fix, then on a background thread stores it with Panic, unregisters itself
 * from the LocationManager and clears Panic's updating flag. An instance handles one fix only,
 * because m_fixTaken is never reset.
 */
package com.teltavik.gem.libraries;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class PanicLocationListener implements LocationListener {

	private static final String TAG = "PanicLocationListener";	
	private boolean m_fixTaken = false;
		
	public void onLocationChanged(final Location loc) {
        // Only the first fix is kept; later ones may arrive before the thread below removes this.
        if (m_fixTaken) return;
        m_fixTaken = true;
        Thread locationUpdateThread = new Thread() {     
        public void run() { 
            updateLocation(loc);
        }
    };
    locationUpdateThread.start();
	}
	
    /**
     * setLocationUpdated(true) runs only when the manager is found, but setUpdatingLocation(false)
     * runs in every case, even after the removal throws.
     */
    public void updateLocation(Location loc) {
        Log.d(TAG,"Location changed, Lat: " + loc.getLatitude() + " Lng: " + loc.getLongitude());
        Panic.setLocation(loc);
        try {
            Log.d(TAG, "Location Listener Updated");
            LocationManager locationManager = (LocationManager) Database.c_database.m_context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(this);
                Panic.setLocationUpdated(true);
                Log.d(TAG, "Removed Location Listener");
            }
            else {
                Log.d(TAG, "Can't remove Location Listener");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Panic.setUpdatingLocation(false);
    }

	/**
	 * Provider and status changes are ignored.
	 */
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}		
	public void onStatusChanged(String provider, int status, Bundle extras){}	
}
