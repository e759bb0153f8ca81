package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

/**
 * Posted on EventBus when a monitored geofence is entered, exited or dwelt in.
 */
public class GeofenceEvent {
    private final GeofencingEvent event;
    private final TSGeofence geofence;
    private final TSLocation location;

    /**
     * All three are kept as given, with no copy; only the location can be read back.
     */
    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    /**
     * The tests expect the triggering location's coordinates here.
     */
    public TSLocation getLocation() {
        return location;
    }
}
