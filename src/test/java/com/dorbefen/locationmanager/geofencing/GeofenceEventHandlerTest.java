/*
 * Drives GeofenceEventHandler end to end under Robolectric by sending geofence broadcasts and
 * watching what comes out. It checks the TSLocation and GeofenceEvent posts on the default
 * EventBus, the rows in the locations table, the bodies a local HTTP server receives at the sync
 * url, and the background task's wake lock. setUp resets the library's singletons, starts the
 * server, points the url setting at it and seeds one geofence named home. Sync runs on a worker
 * thread, so tests wait for the stop it schedules on the main looper before checking rows and the
 * wake lock.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.data.sqlite.TSDatabaseHelper;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the subscriber methods below; JUnit makes a new test instance per test, so each
     * test starts with empty lists.
     */
    private final List<TSLocation> locations = new ArrayList<>();
    private final List<GeofenceEvent> geofenceEvents = new ArrayList<>();
    private final List<PersistEvent> persistEvents = new ArrayList<>();
    /**
     * Written by the server's thread and read by the test thread, hence a blocking queue with a
     * timed poll.
     */
    private final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * The server handler reads this on each request, so a test can switch the answer, e.g. to 500,
     * before entering.
     */
    private int status = 200;

    @Subscribe
    public void onLocation(TSLocation location) {
        locations.add(location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        geofenceEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // The library's singletons keep the first application they are given: each test has a new one.
        for (Class<?> type : new Class<?>[]{TSConfig.class, TSDatabaseHelper.class, LocationDAO.class,
                GeofenceDAO.class, BackgroundGeolocation.class, TSLocationManager.class}) {
            // getDeclaredField throws if a class has no field of that name, so setup fails instead
            // of silently keeping an old instance.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Port 0 lets the system pick a free port, which is read back below for the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A response length of -1 sends no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        config().putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations").commit();
        // Opening the writable database runs onCreate, so the geofences table exists before the
        // insert; the home row sits at the same point that enter() reports.
        TSDatabaseHelper.getInstance(context).getWritableDatabase().execSQL(
                "INSERT INTO geofences (identifier, latitude, longitude, radius) VALUES (?, ?, ?, ?)",
                new Object[]{"home", 45.5, -73.6, 200});
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared across tests, so unregistering keeps it from delivering to an
        // old test instance.
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    @Test
    public void enterIsPostedPersistedAndSynced() throws Exception {
        // An unknown id next to home checks that only the known geofence produces an event.
        enter("home", "unknown");
        // Taken right after enter, while the handler's task still holds it; the last assertion
        // shows that the sync's completion released it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        assertEquals(1, locations.size());
        assertEquals(1, geofenceEvents.size());
        JSONObject coords = geofenceEvents.get(0).getLocation().toJson().getJSONObject("coords");
        assertEquals(45.5, coords.getDouble("latitude"), 0);
        assertEquals(-73.6, coords.getDouble("longitude"), 0);

        // Waits up to five seconds for the worker's POST.
        String body = bodies.poll(5, TimeUnit.SECONDS);
        JSONObject sent = new JSONObject(body).getJSONArray("location").getJSONObject(0).getJSONObject("coords");
        assertEquals(45.5, sent.getDouble("latitude"), 0);
        // Rows are deleted before onSuccess runs and the stop comes after it, so once this wait
        // ends the table is empty.
        awaitTaskStop();
        assertTrue(storedLocations().isEmpty());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void branchesOfAGeofenceTransition() throws Exception {
        // persist off: nothing is stored nor sent.
        config().putBoolean("persist", false).commit();
        enter("home");
        awaitTaskStop();
        assertEquals(1, geofenceEvents.size());
        assertTrue(storedLocations().isEmpty());

        // maxRecordsToPersist 0: the location is posted, but no geofence event; the task still stops.
        config().putBoolean("persist", true).putInt("maxRecordsToPersist", 0).commit();
        enter("home");
        // Both this location and the one from the first branch were posted, so the count is 2
        // while geofence events stay at 1.
        assertEquals(2, locations.size());
        assertEquals(1, geofenceEvents.size());
        assertTrue(storedLocations().isEmpty());
        assertTrue(bodies.isEmpty());
        // No sync runs in this branch, so there is no worker to wait for.
        assertTaskStopped();

        // Only an unknown geofence: no geofence event; the task still stops.
        config().remove("maxRecordsToPersist").commit();
        enter("unknown");
        assertEquals(1, geofenceEvents.size());
        assertTaskStopped();

        // autoSync off: the row is stored, nothing is sent, and the task stops.
        config().putBoolean("autoSync", false).commit();
        enter("home");
        // The earlier branches left no rows, so this row is the only one.
        assertEquals(1, storedLocations().size());
        assertTaskStopped();
        assertTrue(bodies.isEmpty());

        // A server error keeps the rows.
        config().remove("autoSync").commit();
        status = 500;
        enter("home");
        assertTrue(bodies.poll(5, TimeUnit.SECONDS) != null);
        awaitTaskStop();
        // The row from the autoSync-off branch and this one both survive the 500, giving two.
        assertEquals(2, storedLocations().size());
    }

    @Test
    public void unlicensedPersistEventSubscriberGetsNothing() throws Exception {
        // Turns on the event plugin with no licence in place; the assertion checks that the
        // context is unlicensed.
        LicenseChecker.getInstance().enablePlugin(context, LicenseChecker.PLUGIN_EVENT);
        assertFalse(LicenseChecker.getInstance().isLicensed(context));

        Object subscriber = new Object() {
            @Subscribe
            public void onPersist(PersistEvent event) {
                persistEvents.add(event);
            }
        };
        EventBus.getDefault().register(subscriber);
        try {
            enter("home");
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        // Unlicensed, the subscriber gets no PersistEvent and nothing is stored.
        assertTrue(persistEvents.isEmpty());
        assertTrue(storedLocations().isEmpty());
    }

    /**
     * Writes to the same preferences file that TSConfig reads, and TSConfig caches nothing, so
     * each commit is seen by the next enter.
     */
    private SharedPreferences.Editor config() {
        return context.getSharedPreferences(TSConfig.PREFS_NAME, Context.MODE_PRIVATE).edit();
    }

    /**
     * Reads through the DAO singleton, so it sees the same database the handler writes.
     */
    private List<?> storedLocations() {
        return BackgroundGeolocation.getLocationDAO(context).all();
    }

    /**
     * Builds the extras that GeofencingEvent.fromIntent reads: an enter transition, the given
     * request ids and a location at the home geofence's point. It then runs the main looper, so
     * the receiver and what it posts finish before returning.
     */
    private void enter(String... geofenceIds) {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(geofenceIds)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTaskStopped() {
        // One second of looper time runs a delayed stop already queued, without waiting for a
        // worker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Waits until the task's stop is scheduled (by the sync's callback, on a worker), then runs the main looper a second on.
    private void awaitTaskStop() throws InterruptedException {
        // Up to 250 checks 20 ms apart, about five seconds; a zero next task time means nothing is
        // scheduled yet.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
