/*
 * Wraps an Android Location with the activity detected for it and an optional provider name, and
 * turns them into the JSON that LocationDAO stores and sync sends. toJson builds a new object on
 * each call. It holds a timestamp, a coords object, an activity object, the provider when one was
 * given, and then every extra of the location at the top level. The Context given to the
 * constructors is not kept.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the library records it: coordinates, the detected activity and the location's extras.
 */
public class TSLocation {
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // The shorter constructor leaves provider null, so toJson then omits the provider key.
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", location.getTime());

            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // Android's bearing is written under the name heading.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("coords", coords);

            JSONObject activityJson = new JSONObject();
            activityJson.put("type", activity.getType());
            activityJson.put("confidence", activity.getConfidence());
            json.put("activity", activityJson);

            if (provider != null) {
                json.put("provider", provider);
            }
            // Extras are copied as top-level keys after the fixed ones, so an extra named
            // timestamp, coords, activity or provider replaces that field.
            Bundle extras = location.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // JSONObject.wrap turns bundle values into JSON forms; where it returns null,
                    // put removes the key, so that extra is dropped.
                    json.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
        } catch (JSONException e) {
            // A failed put stops the build here, and the fields added so far are still returned.
            TSLog.logger.error(TSLog.error("Location to JSON failed: " + e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
