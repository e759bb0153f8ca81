/*
 * Turns each delivered geofence broadcast into a GeofencingEvent. It hands that event to a new
 * GeofenceEventHandler together with the id of a freshly started background task. The task keeps a
 * partial wake lock until it is stopped or times out.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Receives the geofence events that the location service delivers.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new GeofenceEventHandler(context, GeofencingEvent.fromIntent(intent), BackgroundTaskManager.getInstance().startBackgroundTask(context));
    }
}
