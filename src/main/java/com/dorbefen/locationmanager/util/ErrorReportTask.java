package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error to the user; run it on the main thread.
 */
public class ErrorReportTask implements Runnable {
    private final Context context;
    private final String title;
    private final String error;

    public ErrorReportTask(Context context, String title, String error) {
        this.context = context;
        this.title = title;
        this.error = error;
    }

    @Override
    public void run() {
        // Must run on a looper thread; title and error appear on two lines.
        Toast.makeText(context, title + "\n" + error, Toast.LENGTH_LONG).show();
    }
}
