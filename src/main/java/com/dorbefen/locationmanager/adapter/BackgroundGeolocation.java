/*
 * Holds one application-wide instance that uploads stored locations. sync reads every row from
 * LocationDAO and takes url and params from TSConfig. It wraps the rows with the params into one
 * JSON body and POSTs it on a new thread. The outcome goes to the TSSyncCallback from that worker
 * thread, not the caller's. Rows are deleted only after a 2xx answer; any other status or failure
 * leaves them for a later sync.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The library's entry point: its stored locations and their upload to the configured url.
 */
public class BackgroundGeolocation {
    /**
     * Created lazily by getInstance; a later call with another Context returns this same instance.
     */
    private static BackgroundGeolocation instance;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an Activity that
            // was passed in.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Static, so code without the instance can reach the same LocationDAO singleton.
     */
    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * POSTs the stored locations to the configured url on a worker thread; a 2xx answer deletes them.
     */
    public void sync(final TSSyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationDAO dao = getLocationDAO(context);
                // Read in id order. This list is both what is sent and exactly what is deleted, so
                // rows inserted during the upload survive until the next sync.
                List<LocationModel> locations = dao.all();
                // With nothing stored, success is reported with the empty list and no request is
                // made, even when no url is configured.
                if (locations.isEmpty()) {
                    callback.onSuccess(locations);
                    return;
                }
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                if (url.isEmpty()) {
                    callback.onFailure("Sync failed: no url is configured");
                    return;
                }
                try {
                    JSONArray records = new JSONArray();
                    for (LocationModel location : locations) {
                        // Each row's text is parsed back into an object, so the body nests it
                        // rather than holding a quoted string; one unparsable row fails the whole
                        // sync with a JSONException.
                        records.put(new JSONObject(location.data));
                    }
                    // getParams builds a new object from the stored string on each call, so adding
                    // "location" here leaves the stored params as they were; a params value with
                    // its own "location" key is overwritten.
                    JSONObject body = config.getParams();
                    body.put("location", records);

                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // getResponseCode sends the request and blocks this worker thread until the
                    // reply arrives.
                    int status = connection.getResponseCode();
                    connection.disconnect();

                    // E.g. 201 deletes the rows and reports success, while 500 keeps them and
                    // reports "Sync failed: HTTP 500".
                    if (status >= 200 && status < 300) {
                        dao.destroy(locations);
                        callback.onSuccess(locations);
                    } else {
                        callback.onFailure("Sync failed: HTTP " + status);
                    }
                } catch (IOException | JSONException e) {
                    TSLog.logger.error(TSLog.error("Sync failed: " + e.getMessage()));
                    callback.onFailure(e.getMessage());
                }
            }
        }).start();
    }
}
