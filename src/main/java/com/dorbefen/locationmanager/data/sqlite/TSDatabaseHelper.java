/*
 * Opens the single locationmanager.db file and creates its two tables on first open. locations
 * holds an autoincrement id and a JSON text column. geofences is keyed by identifier and holds
 * latitude, longitude and radius. Both DAOs share the one instance that getInstance returns.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: the stored locations and the geofences that the app monitors.
 */
public class TSDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "locationmanager.db";
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_GEOFENCES = "geofences";

    /**
     * With onUpgrade empty, raising this number runs no schema change on databases that already
     * exist.
     */
    private static final int DATABASE_VERSION = 1;

    private static TSDatabaseHelper instance;

    private TSDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized TSDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TSDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses one after a delete, so id order is
        // insertion order.
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
