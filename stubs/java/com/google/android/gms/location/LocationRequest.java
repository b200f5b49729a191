// Stand-in for the Google Play services location request (com.google.android.gms.location.LocationRequest).
package com.google.android.gms.location;

/**
 * Priority starts at 0 here, not at the real create()'s 102.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
