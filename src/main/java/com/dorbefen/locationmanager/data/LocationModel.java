package com.dorbefen.locationmanager.data;

/**
 * One stored location: its row id and its JSON.
 */
public class LocationModel {
    public final long id;
    /**
     * The JSON text as stored; sync parses it back.
     */
    public final String data;

    public LocationModel(long id, String data) {
        this.id = id;
        this.data = data;
    }
}
