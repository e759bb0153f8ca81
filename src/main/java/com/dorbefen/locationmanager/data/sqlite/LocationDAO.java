/*
 * Stores each location as one row of JSON text in the locations table and hands rows back as
 * LocationModel id and data pairs. persist writes a row, all reads every row in id order, and
 * destroy deletes exactly the rows it is given, by id. That lets a sync delete only what it sent.
 * All three go through the one TSDatabaseHelper instance.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored locations, each row holding one location's JSON.
 */
public class LocationDAO {
    private static LocationDAO instance;

    private final TSDatabaseHelper dbHelper;

    private LocationDAO(Context context) {
        dbHelper = TSDatabaseHelper.getInstance(context);
    }

    public static synchronized LocationDAO getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDAO(context);
        }
        return instance;
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        // The whole location is kept as a single JSON string; readers parse it back.
        values.put("data", location.toJson().toString());
        // insert returns -1 on failure, so false means no row was written.
        return dbHelper.getWritableDatabase().insert(TSDatabaseHelper.TABLE_LOCATIONS, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().query(TSDatabaseHelper.TABLE_LOCATIONS,
                new String[]{"id", "data"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                locations.add(new LocationModel(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return locations;
    }

    /**
     * One delete per id, with no transaction around them; an empty list deletes nothing, and ids
     * already gone match no row.
     */
    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (LocationModel location : locations) {
            db.delete(TSDatabaseHelper.TABLE_LOCATIONS, "id = ?", new String[]{String.valueOf(location.id)});
        }
    }
}
