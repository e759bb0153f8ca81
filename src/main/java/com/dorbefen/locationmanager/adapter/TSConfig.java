/*
 * Reads the library's settings from a private SharedPreferences file named by PREFS_NAME, one
 * getter per key, each with its own default when the key is absent. Nothing is cached: every
 * getter reads the preferences anew, so a value committed to that file takes effect on the next
 * call. Apart from those settings it keeps an in-memory map from event name to plugin id, which
 * lives only as long as this single instance.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's configuration, read by name from a SharedPreferences file of its own.
 */
public class TSConfig {
    public static final String PREFS_NAME = "TSConfig";

    private static TSConfig instance;

    private final SharedPreferences prefs;
    /**
     * Guarded by this object's lock through the two synchronized methods below, and never written
     * to the preferences.
     */
    private final Map<String, Integer> plugins = new HashMap<>();

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", 0);
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public int getMaxRecordsToPersist() {
        return prefs.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", true);
    }

    public String getUrl() {
        return prefs.getString("url", "");
    }

    /**
     * A stored string that is not valid JSON is logged and replaced by an empty object, so callers
     * always get a new object they may change.
     */
    public JSONObject getParams() {
        try {
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid params: " + e.getMessage()));
            return new JSONObject();
        }
    }

    /**
     * The location is not consulted; the answer is just the persist setting, true when unset.
     */
    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }

    public synchronized void setPluginForEvent(int pluginId, String event) {
        plugins.put(event, pluginId);
    }

    public synchronized int getPluginForEvent(String event) {
        Integer pluginId = plugins.get(event);
        // An event with no registered plugin maps to 0.
        return (pluginId != null) ? pluginId : 0;
    }
}
