/*
 * Carries one position fix (coordinates, accuracy, bearing, speed, altitude, time and address
 * text) and turns it into relative time text and a map link.
 */
package com.teltavik.gem.libraries;

import android.net.Uri;
import android.text.format.DateUtils;

import java.util.Date;

public class LocationInfo {
    /**
     * Template for the map link; getLocationUrl fills in NAME, LAT and LONG, and %40 is the
     * encoded @ between the name and the coordinates.
     */
    public final static String LOCATION_URL = "https://maps.google.com/?ie=UTF8&q=Panic:[NAME]%40[LAT],[LONG]&z=17";
    private final static String NAME = "[NAME]";
    private final static String LAT = "[LAT]";
    private final static String LONG = "[LONG]";
	
    private double m_lat = 0d;
    private double m_long = 0d;
    private float  m_accuracy;
    private String m_address = "Unknown";
    private float  m_bearing;
    private long   m_updateTime = 0;
    private float  m_speed = 0;
    private double m_alt = 0;
    
    /**
     * Coordinates default to 0 and the address to Unknown; neither constructor sets speed or
     * altitude, which stay 0 until their setters run.
     */
    public LocationInfo() {
        m_accuracy = 0.0f;
        m_bearing = 0.0f;
    }
    
    public LocationInfo(double lat, double lng, float accuracy, float bearing, String address, long updateTime) {
        m_lat = lat;
        m_long = lng;
        m_address = address;
        m_updateTime = updateTime;
        m_accuracy = accuracy;
        m_bearing = bearing;
    }
    
    public double getLat() {
        return m_lat;
    }
    public void setLat(double lat) {
        m_lat = lat;
    }
    public double getLong() {
        return m_long;
    }
    public void setLong(double lng) {
        m_long = lng;
    }
    public float getAccuracy() {
        return m_accuracy;
    }
    public void setAccuracy(float accuracy) {
        m_accuracy = accuracy;
    }
    public float getBearing() {
        return m_bearing;
    }
    public void setBearing(float bearing) {
        m_bearing = bearing;
    }
    public String getAddress() {
        return m_address;
    }
    public void setAddress(String address) {
        m_address = address;
    }
    public float getSpeed() {
        return m_speed;
    }
    public void setSpeed(float s) {
        m_speed = s;
    }

    public double getAlt() {
        return m_alt;
    }
    public void setAlt(double a) {
        m_alt = a;
    }


    public long getUpdateTime() {
        return m_updateTime;
    }
    public void setUpdateTime(long updateTime) {
        m_updateTime = updateTime;
    }
    /**
     * Reads m_updateTime as milliseconds since the epoch, the same unit as Date.getTime(), and
     * phrases it relative to now; a minimum resolution of 0 allows seconds.
     */
    public String getUpdateTimeString() {
        return DateUtils.getRelativeTimeSpanString(m_updateTime, new Date().getTime(), 0).toString();
    }
    
    public String getLocationUrl(String name) {
        // Spaces in the name become dots and the rest is URL-encoded. LAT is replaced twice, which
        // has no extra effect because String.replace already swaps every match.
        String url = LOCATION_URL.replace(NAME, Uri.encode(name.replaceAll(" ", ".")))
                .replace(LAT, "" + m_lat)
                .replace(LAT, "" + m_lat)
                .replace(LONG, "" + m_long);
        // For name Field Team, latitude 1.5 and longitude 2.25, the link ends in
        // q=Panic:Field.Team%401.5,2.25&z=17.
        return url;
    }
}
