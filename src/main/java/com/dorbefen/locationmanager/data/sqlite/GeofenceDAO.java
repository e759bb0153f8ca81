/*
 * Looks up monitored geofences by identifier in the shared TSDatabaseHelper database, through one
 * lazily created instance per process.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * The geofences that the app monitors, one row each.
 */
public class GeofenceDAO {
    private static GeofenceDAO instance;

    private final TSDatabaseHelper dbHelper;

    private GeofenceDAO(Context context) {
        dbHelper = TSDatabaseHelper.getInstance(context);
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context);
        }
        return instance;
    }

    /**
     * The identifier is bound as a query argument and is the table's primary key, so at most one
     * row matches; null means no row has it. Column indexes follow the projection order.
     */
    public TSGeofence find(String identifier) {
        Cursor cursor = dbHelper.getReadableDatabase().query(TSDatabaseHelper.TABLE_GEOFENCES,
                new String[]{"identifier", "latitude", "longitude", "radius"},
                "identifier = ?", new String[]{identifier}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new TSGeofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3));
        } finally {
            // Closed in finally, so the cursor is released on both the not-found and the found
            // path.
            cursor.close();
        }
    }
}
