/*
 * Decides whether the enabled plugin is licensed. isLicensed reads from TSConfig the plugin id
 * that enablePlugin recorded, maps that id to a meta-data key name and calls verifyChecksum.
 * verifyChecksum compares the manifest value with a digest computed from the key name and the
 * package name. If that check fails, a debuggable app is still reported as licensed. The singleton
 * caches both results, so once licensed is true no check runs again.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Validates the plugin license key stored in the application's manifest meta-data.
 * Debuggable builds are always treated as licensed.
 */
public class LicenseChecker {
    /**
     * getInstance checks this field without a lock, and createInstance checks it again under the
     * class lock before it constructs the object.
     */
    private static LicenseChecker instance;
    private static final String encodedKeyA = Application.bHycEDDt("");
    private static final String encodedKeyB = Application.bHycEDDt("");
    private static final String encodedKeyC = Application.bHycEDDt("");

    public static final int PLUGIN_EVENT = 1;

    /**
     * Starts false and is set only by isLicensed; once it is true, isLicensed returns it directly.
     */
    private Boolean licensed = false;
    /**
     * Null means the debuggable flag has not been computed yet.
     */
    private Boolean debuggable = null;

    static public LicenseChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    static synchronized private LicenseChecker createInstance() {
        if (instance == null) {
            instance = new LicenseChecker();
        }
        return instance;
    }

    /**
     * Returns null when the package is not found, when the app has no meta-data bundle, or when
     * the key has no string value.
     */
    private String readMetaData(Context context, String keyName) {
        String value = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            if (metaData == null) { return null; }
            value = metaData.getString(keyName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (value == null) { return null; }
        return value;
    }

    private void logWarning(String prefix, String packageName) {
        TSLog.logger.warn(TSLog.error(prefix + Application.bHycEDDt("") + packageName));
    }

    private boolean verifyChecksum(Context context, String keyName) {
        String packageName = context.getPackageName();
        String actual = readMetaData(context, keyName);
        if (actual == null) {
            logWarning(Application.bHycEDDt("") + keyName, Application.bHycEDDt("") + keyName + Application.bHycEDDt(""));
            return false;
        }

        MessageDigest digest;
        try {
            // Any failure to get the digest algorithm is treated as unlicensed and is logged with
            // the key name.
            digest = MessageDigest.getInstance(Application.bHycEDDt(""));
        } catch (Exception e) {
            logWarning(Application.bHycEDDt("") + keyName, packageName);
            return false;
        }
        try {
            byte[] input = digest.digest((keyName + Application.bHycEDDt("") + packageName + Application.bHycEDDt("") + Application.bHycEDDt("")).getBytes(Application.bHycEDDt("")));
            // BigInteger(1, input) reads the bytes as a non-negative magnitude, so a leading byte
            // of 0x80 or more cannot make the number negative. The width is two characters per
            // byte: a 32-byte digest gives 64.
            String expected = String.format(Application.bHycEDDt("") + (input.length * 2) + Application.bHycEDDt(""), new BigInteger(1, input));

            // The comparison ignores case, so the manifest value matches in either upper or lower
            // case.
            if (expected.equalsIgnoreCase(actual)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.bHycEDDt("")));
        }
        logWarning(Application.bHycEDDt("") + keyName, packageName);
        return false;
    }

    /**
     * Checks the application's flags against a flag looked up by reflection; the result is cached.
     */
    private boolean isDebuggable(Context context) {
        if (debuggable != null) { return debuggable; }

        String name = context.getPackageName();
        boolean result = false;
        try {
            Field FLAG_DEBUGGABLE;
            try {
                FLAG_DEBUGGABLE = ApplicationInfo.class.getDeclaredField(Application.bHycEDDt(""));
                result = (0 != (context.getPackageManager().getApplicationInfo(name, 0).flags & FLAG_DEBUGGABLE.getInt(FLAG_DEBUGGABLE)));
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) { }
        debuggable = result;
        return result;
    }

    public void enablePlugin(Context context, int pluginId) {
        switch(pluginId) {
            case PLUGIN_EVENT:
                TSConfig config = TSConfig.getInstance(context);
                // Records the plugin in TSConfig so that isLicensed can later map it to a key
                // name. Any id other than PLUGIN_EVENT is ignored.
                config.setPluginForEvent(PLUGIN_EVENT, Application.bHycEDDt(""));
                // Re-check the license checksum.
                isLicensed(context);
                break;
        }
    }

    public boolean isLicensed(Context context) {
        if (!licensed) {
            // Check the currently-enabled plugins.
            TSConfig config = TSConfig.getInstance(context);
            int pluginId = config.getPluginForEvent(Application.bHycEDDt(""));
            // A plugin id of 0 or less means no plugin is enabled, so no checksum is checked and
            // only the debuggable fallback applies.
            if (pluginId > 0) {
                String keyName = null;
                switch(pluginId) {
                    case PLUGIN_EVENT:
                        keyName = Application.bHycEDDt("");
                        break;
                }
                if (keyName != null) {
                    licensed = verifyChecksum(context, keyName);
                }
            }

            if (!licensed && isDebuggable(context)) {
                licensed = true;
            }
        }
        return licensed;
    }
}
