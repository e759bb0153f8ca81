package com.dorbefen.locationmanager.service;

import com.google.android.gms.location.DetectedActivity;

/**
 * Keeps the last activity that activity recognition detected.
 */
public class ActivityRecognitionService {
    /**
     * Starts as UNKNOWN with confidence 0, so it is not null before any detection.
     */
    private static DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 0);

    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }
}
