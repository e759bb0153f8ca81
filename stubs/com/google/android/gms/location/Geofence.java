// Stand-in for Google Play services' location API, which no registry here serves.
package com.google.android.gms.location;

/**
 * A monitored geofence, as the location service reports it.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();
}
