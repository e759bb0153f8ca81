package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while the library works in the background: one partial wake lock a task.
 */
public class BackgroundTaskManager {
    // A task that nobody stops ends by itself after this long.
    private static final long TASK_TIMEOUT_MS = 60000;

    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        // Ids start at 1 and only increase, so each task in the process gets its own.
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + taskId);
        // The system releases the lock after the timeout even if the task is never stopped; its
        // map entry stays until then.
        wakeLock.acquire(TASK_TIMEOUT_MS);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    /**
     * The context is not used; an unknown or already stopped id does nothing.
     */
    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // A lock released by its timeout is no longer held, and releasing it again would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
