package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * The library's view of Android's location providers.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Keeps the first application context; later contexts are ignored.
     */
    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The name of the best enabled location provider, or null when none is enabled.
     */
    public String getCurrentLocationProvider() {
        // An empty Criteria sets no requirement on accuracy or power, so any enabled provider may
        // be picked.
        return locationManager.getBestProvider(new Criteria(), true);
    }
}
