/*
 * Processes one geofencing event as soon as the handler is constructed. It logs the transition and
 * the request ID of each triggered geofence, plays a debug sound, adds odometer and battery extras
 * to the triggering location and posts it on the default EventBus as a TSLocation. For each
 * triggered geofence that GeofenceDAO knows, it builds a GeofenceEvent, persists that event's
 * location and then posts the event. Each path ends by scheduling a stop of the background task
 * identified by taskId. The methods share only context and taskId.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handle a geofence event.
 */
public class GeofenceEventHandler {
    /**
     * Prefix put in front of the debug message logged when the delayed stop runs.
     */
    public static String logTag = Application.bHycEDDt("");

    private Context context;
    /**
     * Identifies the background task that stopAfterDelay stops, so it must be the task that was
     * started for this event.
     */
    private int taskId;

    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;

        // All the work runs inside the constructor, so both fields are assigned first:
        // addLocationExtras reads context, and the Runnable in stopAfterDelay reads context and
        // taskId.
        handleGeofenceEvent(event);
    }
    private void stopAfterDelay(long millis) {
        // The Handler is bound to the main looper, so the stop always runs on the main thread.
        // Each call schedules its own stop, so one event with several persisted geofences
        // schedules several stops of the same task.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.bHycEDDt(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, millis);
    }

    /**
     * Add standard extras (odometer, battery state) to the provided {@link Location}
     * @param location
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.bHycEDDt(""), Application.bHycEDDt(""));
        extras.putFloat(Application.bHycEDDt(""), config.getOdometer());
        // With a null receiver, registerReceiver only returns the last matching sticky broadcast,
        // or null if there is none. Nothing stays registered, so nothing has to be unregistered.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.bHycEDDt("")));
        if (batteryIntent != null) {
            float level = batteryIntent.getIntExtra(Application.bHycEDDt(""), -1);
            float scale = batteryIntent.getIntExtra(Application.bHycEDDt(""), -1);
            // Both values are floats, so the division keeps the fraction: level 45 and scale 100
            // give 0.45 rather than 0.
            extras.putFloat(Application.bHycEDDt(""), level / scale);
            int status = batteryIntent.getIntExtra(Application.bHycEDDt(""), -1);
            // Only the charging and full states count as charging, so a discharging or
            // not-charging status gives false.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.bHycEDDt(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        String logMessage = Application.bHycEDDt("");
        String verb = "";

        // Pick the debug sound and log text for the reported transition.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                verb = Application.bHycEDDt("");
                logMessage = Application.bHycEDDt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                verb = Application.bHycEDDt("");
                logMessage = Application.bHycEDDt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                verb = Application.bHycEDDt("");
                logMessage = Application.bHycEDDt("");
                break;
        }
        // If the transition is none of the three cases, verb is still empty when it is passed to
        // the debug player.
        TSMediaPlayer.getInstance().debug(context, verb);

        StringBuilder sb = new StringBuilder();

        // Get the Geofences that were triggered. A single event can trigger multiple geofences.
        sb.append(TSLog.header(Application.bHycEDDt("") + logMessage));

        List<Geofence> triggeredGeofences = event.getTriggeringGeofences();

        for (Geofence geofence : triggeredGeofences) {
            // One box row per triggered geofence. The same request ID is the key used later to
            // look the geofence up in GeofenceDAO.
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.bHycEDDt(""));

        // Log the triggered geofences.
        TSLog.logger.info(sb.toString());

        // Get the Location that triggered geofence.
        Location location = event.getTriggeringLocation();

        addLocationExtras(location);

        // Post the triggering location.
        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager lm = TSLocationManager.getInstance(context);
        Bundle eventExtras = location.getExtras();
        // The moving state and the odometer are added to the location's extras before the location
        // is wrapped and posted.
        eventExtras.putBoolean(Application.bHycEDDt(""), config.getIsMoving());
        eventExtras.putFloat(Application.bHycEDDt(""), config.getOdometer());
        // This TSLocation carries the current provider and is posted before any GeofenceEvent, so
        // subscribers receive the location first.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), lm.getCurrentLocationProvider()));

        // Send Geofence events for each monitored geofence listed in geofence event.
        boolean persisted = false;
        for(Geofence geofence :  triggeredGeofences) {
            // No geofence events are emitted when maxRecordsToPersist is 0.
            if (config.getMaxRecordsToPersist() != 0) {
                // The triggered geofence is matched to its stored definition by request ID. A
                // geofence that is missing from the store gets the error log and produces no
                // event.
                TSGeofence tsGeofence = dao.find(geofence.getRequestId());
                if (tsGeofence != null) {
                    TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
                    GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, tsLocation);
                    // The location is persisted before the event is posted, and persistLocation
                    // runs once per matched geofence, so one event that triggers three known
                    // geofences stores up to three records.
                    persistLocation(geofenceEvent.getLocation());
                    persisted = true;
                    EventBus.getDefault().post(geofenceEvent);
                } else {
                    TSLog.logger.error(Application.bHycEDDt("") + geofence.getRequestId());
                }
            }
        }
        // persistLocation stops the background task: stop it here when no geofence reached it.
        if (!persisted) {
            stopAfterDelay(1000);
        }
    }

    /**
     * Sends a location either to a PersistEvent subscriber or to the local LocationDAO. Every path
     * schedules a stop of the background task; on the auto-sync path the stop waits for the sync
     * callback.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // If the config says this location should not be persisted, nothing is stored or posted
        // and the task is only stopped.
        if (!config.shouldPersist(tsLocation)) {
            stopAfterDelay(1000);
            return;
        }
        // A registered PersistEvent subscriber takes the place of local storage, and the event is
        // posted only when the license check passes. On either outcome, control falls through to
        // the stop at the end.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (LicenseChecker.getInstance().isLicensed(context)) {
                PersistEvent event = new PersistEvent(context, tsLocation, config.getParams());
                EventBus.getDefault().post(event);
            } else {
                TSLog.logger.warn(TSLog.warn(Application.bHycEDDt("")));
            }
        } else {
            // When maxDaysToPersist is 0 or persistence is disabled, local storage is skipped.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopAfterDelay(1000);
                return;
            }
            boolean inserted = BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
            if (inserted) {
                if (config.getAutoSync()) {
                    // +Auto Sync
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locationModels) {
                            stopAfterDelay(1000);
                        }
                        @Override
                        public void onFailure(final String error) {
                            stopAfterDelay(1000);
                        }
                    });
                    // This return keeps the trailing stop from being scheduled, so the task ends
                    // only after the sync reports success or failure.
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.bHycEDDt("") + tsLocation));
            }
        }
        
        // Stop the background task.
        stopAfterDelay(1000);
    }
}
