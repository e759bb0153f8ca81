/*
 * Holds the shared slf4j logger named TSLocationManager and builds the text of log lines. header
 * makes a boxed title block, boxRow makes one row of it, and warn and error put a marker before a
 * message. The level and history setters only store their values in static fields.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger, and the lines of its boxed log blocks.
 */
public class TSLog {
    private static final String LINE = "════════════════════════════════════════\n";

    /**
     * Public and not final, so it can be replaced for the whole process.
     */
    public static Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static int logLevel;
    private static int maxHistory;

    public static String header(String title) {
        return "\n╔" + LINE + "║ " + title + "\n╠" + LINE;
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static String error(String message) {
        return "‼️  " + message;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int history) {
        maxHistory = history;
    }
}
