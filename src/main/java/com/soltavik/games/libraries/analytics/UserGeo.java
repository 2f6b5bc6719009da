/*
 * Holds one process-wide user location, set by setUserLocation, and hands out its parts through
 * static getters that fall back when nothing has been stored yet.
 */
package com.soltavik.games.libraries.analytics;

import android.location.Location;

import com.soltavik.games.api.object.UserLocation;

public class UserGeo {

    /**
     * Returned for time zone, country code and postal code while no location is stored;
     * getUserLocation returns null instead.
     */
    private static String DEFAULT_VALUE = "XX";
    private static UserLocation userLocation;

    /**
     * Each call builds a new record and replaces the previous one whole.
     */
    public static void setUserLocation(double lat, double lon, String timeZone, String CC, String zipCode) {
        userLocation = new UserLocation(lat, lon, timeZone, CC, zipCode);

    }

    public static Location getUserLocation() {
        return userLocation == null ? null : userLocation.getLocation();
    }

    public static String getUserTimeZone() {
        return userLocation == null ? DEFAULT_VALUE : userLocation.getTimeZone();
    }

    public static String getUserCC() {
        return userLocation == null ? DEFAULT_VALUE : userLocation.getCountryCode();
    }

    public static String getUserPostalCode() {
        return userLocation == null ? DEFAULT_VALUE : userLocation.getPostalCode();
    }
}
