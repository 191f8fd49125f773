/*
 * Holds one latest location fix per provider in static fields, which the Get Location action
 * writes and other code reads. describe formats a fix as "lat,lon", and isWorseAccuracy decides
 * whether a new fix is worse than an earlier one.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.location.Location;

/**
 * The latest fixes from the Get Location action, by provider.
 */
public class LocationContext {

    /**
     * volatile so a fix stored on one thread is seen by readers on any other; null until the first
     * fix arrives.
     */
    private static volatile Location gpsLocation = null;
    private static volatile Location netLocation = null;

    public static String describe(Location location) {
        // Uses Java's default double formatting, e.g. "51.5,-0.12".
        return location.getLatitude() + "," + location.getLongitude();
    }

    public static void setGpsLocation(Context context, Location location) {
        gpsLocation = location;
    }

    public static void setNetLocation(Context context, Location location) {
        netLocation = location;
    }

    public static Location getGpsLocation() {
        return gpsLocation;
    }

    public static Location getNetLocation() {
        return netLocation;
    }

    // A new fix is worse when it is less accurate than the previous one.
    public static boolean isWorseAccuracy(Location previous, Location location) {
        // getAccuracy is a radius in metres, so a larger value is worse; e.g. 20 after 10 gives
        // true, and an equal value gives false. With no previous fix the answer is false; location
        // must not be null.
        return previous != null && location.getAccuracy() > previous.getAccuracy();
    }
}
