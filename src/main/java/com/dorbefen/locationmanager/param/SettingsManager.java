/*
 * Keeps a list of typed settings and mirrors each one in a static field of this class and in
 * SharedPreferences. loadFromJson walks that list against a config object. parseJsonValue turns
 * each present key into a typed value, raised to its minimum where one is set. resolveValue passes
 * it through an optional converter, setFieldByName stores it in the field, and writePreference
 * queues it for prefs. persistAll resets entries to their original values, and toJson reads them
 * back for logging. verifyAppSignature compares a digest of the package name with a manifest
 * meta-data key and sets the shared flags that refreshSettings reads; every path that reads or
 * writes preferences needs prefs to be non-null first.
 */
package com.dorbefen.locationmanager.param;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.verification.LicenseVerifier;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members are declared here, so all state is shared by every caller in the process.
 */
public class SettingsManager {

    public static final String configName = Application.decode("");
    public static final String keyPrefix = Application.decode("");

    public static final String headerText = Application.decode("");

    public static final String emptyTag = "";
    public static final String errorPrefix = Application.decode("");
    public static final String warnPrefix = Application.decode("");
    public static final String nullValue = "";
    public static final String unsetValue = "";
    public static final String infoPrefix = Application.decode("");
    public static final String separator = "";
    public static final String footer = Application.decode("");

    private static final String storageKey = Application.decode("");
    public static final String extraKey = Application.decode("");

    public static final int NO_VALUE = -1;
    public static final String defaultValue = "";
    public static final String blankValue = "";

    public static final Float MAX_PERCENT = 100.0f;
    /**
     * Registry of settings processed in list order by toJson, persistAll and loadFromJson; each
     * entry's name must match a static field of this class for setFieldByName to store its value,
     * and the same name is used as the preference key.
     */
    public static ArrayList<TypedParam> settings = new ArrayList<>();
    /**
     * Names of the settings present in the last config given to loadFromJson; it is cleared at the
     * start of each call, and a name listed twice in settings is added twice.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();
    /**
     * Backing store for every read and write below; methods that call prefs.edit() or
     * prefs.contains() throw NullPointerException while it is null.
     */
    private static SharedPreferences prefs;
    /**
     * Read by isAutoStartEnabled, which reports true only while this is false.
     */
    private static boolean settingsLoaded = false;
    /**
     * Set by markConfigLoaded once verifyAppSignature has obtained a digest; refreshSettings
     * treats false as a reason to persist original values.
     */
    private static boolean configLoaded = false;
    private static boolean signatureValid = false;
    /**
     * When true, refreshSettings runs verifyAppSignature again instead of checking the other
     * flags.
     */
    private static boolean pendingValidation = false;
    /**
     * Set to true by readMetaDataKey when the manifest key is present; nothing shown sets it back
     * to false.
     */
    private static boolean metaDataFound = false;
    /**
     * Recorded by verifyAppSignature before any failure can be logged, so logFailure knows whether
     * to swap in its debug texts.
     */
    private static boolean isDebugBuild = false;

    public static final Float DEFAULT_THRESHOLD = 10.0f;

    public static final Integer DEFAULT_INTERVAL = 60;

    public static final Float MIN_SCALE = 1.0f;

    public static final Integer BATCH_LIMIT = 25;

    public static final Boolean DEFAULT_HEADLESS = false;

    public static final Integer DEFAULT_DELAY = 0;

    public static final Integer DEFAULT_TIMEOUT = 60000;

    public static final Integer DEFAULT_PRIORITY = 0;

    public static final String emptyFallback = null;

    public static final long TIMEOUT_MS = 10000L;

    public static final int THRESHOLD_PERCENT = 75;

    public static final int DEFAULT_NONE = -1;

    public static final boolean LEGACY_MODE = false;

    public static final int ZERO_INT = 0;

    public static final int DEFAULT_ZERO = 0;

    public static final long ZERO_LONG = 0L;

    public static final long ONE_SECOND_MS = 1000L;

    public static final long TEN_SECONDS_MS = 10000L;

    public static final long SECOND_MS = 1000L;

    public static final int RETRY_COUNT = 5;
    public static final int BATCH_SIZE = 3;
    public static final boolean debugFlag = false;
    public static final int UNSET_INT = -1;
    public static final boolean optionalFlag = false;
    public static final boolean enableLogging = false;
    public static final boolean usePrefs = true;
    public static final boolean forceSync = false;
    public static final boolean strictMode = false;
    public static final int SAMPLE_SIZE = 25;
    public static final int LEVEL_DEBUG = 1;

    public static final float MAX_RATIO = 100.0f;
    public static final long SECONDS_5 = 5L;
    public static final boolean verboseLog = false;
    public static final boolean isEnabledDefault = true;
    public static final boolean defaultEnabled = true;
    public static final boolean defaultDisabled = false;
    /**
     * Becomes true at the end of the first loadFromJson call and stays true afterwards.
     */
    private static boolean loaded = false;
    /**
     * The boxed fields below stay null until a setter or setFieldByName assigns them; getters that
     * return a primitive unbox them and throw NullPointerException while they are null.
     */
    public static Boolean headless;
    public static Boolean started = false;
    /**
     * Starting log settings used before any config is loaded; loadFromJson pushes the loaded
     * values to TSLog.
     */
    public static Integer logLevel = 5;
    public static Integer logMaxHistory = 3;
    public static Boolean wifiOnly;
    public static Boolean debugMode;
    public static String platform;
    public static Boolean gpsEnabled;

    public static Float baseDistance;
    public static Float scaleFactor;
    public static Float stationaryRadius;
    public static Integer batteryThreshold;
    public static Boolean motionDetected;
    public static Long lastMotionTime;
    public static Boolean stopOnTerminate;
    public static Boolean tracking;
    public static Integer distanceThreshold;
    public static Boolean stationaryMode;
    public static Long startTime;
    public static Long lastSyncTime;
    public static Boolean httpEnabled;
    public static Boolean isOreoPlus;

    public static Float distanceFilter;
    public static Integer desiredAccuracy;
    public static Integer locationFilter;
    public static Long locationUpdateInterval;
    public static Long fastestInterval;
    public static Integer activityRecognitionInterval;
    public static String providerName;
    public static String fallbackProvider;

    public static Long stopTimeout;
    public static String apiKey;
    public static String hostUrl;
    public static String fallbackUrl;
    public static String serverUrl;
    public static String webhookUrl;
    public static String mode;
    public static String authToken;
    public static String deviceId;

    public static Boolean headlessMode;
    public static String locationTemplate;

    public static Integer maxRecordsPerBatch;
    public static Boolean batchEnabled;
    public static JSONArray geofencesJson;
    public static Integer batchMaxSize;

    public static String notificationTitle;
    public static String notificationText;
    public static String notificationChannel;
    public static Boolean notificationEnabled;

    public static Boolean locationEnabled;
    public static Boolean geofenceEnabled;
    public static Boolean activityEnabled;
    public static Boolean persistEnabled;

    public static Integer retryLimit;
    public static Boolean retryEnabled;
    public static Integer syncRetryCount;

    public static Integer pollInterval;
    public static Boolean heartbeatEnabled;
    public static Integer heartbeatInterval;

    public static Integer sampleCount;

    public static Integer accuracyLevel;
    public static Boolean autoStartEnabled;
    public static ArrayList<Integer> activityTypes;
    public static Boolean powerSaveMode;
    public static JSONObject cachedConfig;
    public static JSONObject cachedPolicy;
    public static JSONObject cachedSchedule;

    public static boolean isPermitted(Context context) {
        return LicenseVerifier.isLicensed(context);
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static boolean isGpsEnabled() {
        return gpsEnabled;
    }

    private static String getHostUrl() {
        // An empty host URL is reported as null so callers only need one check; a null field
        // throws here.
        return !hostUrl.isEmpty() ? hostUrl : null;
    }

    private static String getFallbackUrl() {
        return !fallbackUrl.isEmpty() ? fallbackUrl : null;
    }

    private static long getStartTime() {
        return startTime;
    }

    private static boolean isWifiOnly() {
        return wifiOnly;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogMaxHistory() {
        return logMaxHistory;
    }

    private static boolean isDebugMode() {
        return debugMode;
    }

    private static boolean isTracking() {
        return tracking;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static float getScaleFactor() {
        return scaleFactor;
    }

    private static float getStationaryRadius() {
        return stationaryRadius;
    }

    private static Integer getBatteryThreshold() {
        return batteryThreshold;
    }

    private static boolean isMotionDetected() {
        return motionDetected;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean isHeadless() {
        return headless;
    }

    private static String getPlatform() {
        return platform;
    }

    private static boolean isHttpEnabled() {
        return httpEnabled;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    private static int getAccuracyLevel() {
        return accuracyLevel;
    }

    private static boolean isPlatformAndroid() {
        // Case-insensitive match against a decoded platform name; a null platform throws
        // NullPointerException.
        return platform.equalsIgnoreCase(Application.decode(""));
    }

    // Falls back to the default mode when the configured one is not recognised.
    private static String getMode() {
        // The mode is kept only if it matches one of two decoded names, ignoring case. Any other
        // value is logged and replaced in the field alone, not in prefs, so the stored value
        // returns on the next load. A null mode throws NullPointerException.
        if (!mode.equalsIgnoreCase(Application.decode("")) && !mode.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + mode));
            mode = Application.decode("");
        }
        return mode;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static int getPollInterval() {
        return pollInterval;
    }

    private static boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    private static boolean isOreoPlus() {
        // On API 26 and above the field is forced to true and stays true; on older devices the
        // stored value is returned, and a null field throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isOreoPlus = true;
        }
        return isOreoPlus;
    }

    private static boolean isActivityEnabled() {
        return activityEnabled;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static String getDeviceId() {
        // A null device id falls back to a decoded default, so callers never receive null here.
        return deviceId != null ? deviceId : Application.decode("");
    }

    private static boolean isAutoStartEnabled() {
        // Auto start is reported only before settings are marked loaded; once
        // setSettingsLoaded(true) runs this returns false whatever the stored flag says.
        return autoStartEnabled && !settingsLoaded;
    }

    private static boolean isStarted() {
        return started;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static Integer getSyncRetryCount() {
        return syncRetryCount;
    }

    private static boolean isRetryEnabled() {
        // Retries count as enabled only when the flag is set and the limit is nonzero, so
        // retryEnabled true with retryLimit 0 gives false.
        return retryEnabled && (retryLimit.intValue() != 0);
    }

    private static boolean isLocationEnabled() {
        return locationEnabled;
    }

    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static Integer getDistanceThreshold() {
        return distanceThreshold;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static JSONArray getGeofencesJson() {
        return geofencesJson;
    }

    private static long getStopTimeout() {
        return stopTimeout;
    }

    private static long getLastMotionTime() {
        return lastMotionTime;
    }

    private static boolean isStationaryMode() {
        return stationaryMode;
    }

    private static Integer getLocationFilter() {
        return locationFilter;
    }

    private static Integer getMaxRecordsPerBatch() {
        return maxRecordsPerBatch;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static String getNotificationText() {
        return notificationText;
    }

    private static String getNotificationChannel() {
        return notificationChannel;
    }

    // Reads a flag constant of ApplicationInfo by reflection and tests it against the app's flags.
    private static boolean isDebuggable(Context context) {
        String str = context.getPackageName();
        try {
            // The flag constant is named by a decoded string; if ApplicationInfo has no such
            // field, the error is logged and the method falls through to false.
            Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(str, 0);
                // The constant is a static field, so the argument passed to getInt is ignored; any
                // set bit shared with the app's flags means true.
                return (applicationInfo.flags & field.getInt(field)) != 0;
            } catch (IllegalAccessException illegalAccessException) {
                TSLog.logger.error(TSLog.error(illegalAccessException.getMessage()));
                return false;
            }
        } catch (NoSuchFieldException noSuchFieldException) {
            TSLog.logger.error(TSLog.error(noSuchFieldException.getMessage()));
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // A package that cannot be found is treated as not debuggable, without logging.
            return false;
        }
        return false;
    }

    private static long getLocationUpdateInterval() {
        return locationUpdateInterval;
    }

    private static long getFastestInterval() {
        return fastestInterval;
    }

    private static Integer getActivityRecognitionInterval() {
        return activityRecognitionInterval;
    }

    private static String getProviderName() {
        return providerName;
    }

    private static String getFallbackProvider() {
        // An empty fallback provider falls back to the primary provider name; a null fallback
        // throws.
        return !fallbackProvider.isEmpty() ? fallbackProvider : providerName;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static String getWebhookUrl() {
        return webhookUrl;
    }

    private static String getLocationTemplate() {
        return locationTemplate;
    }

    private static Integer getBatchMaxSize() {
        return batchMaxSize;
    }

    private static boolean isPersistEnabled() {
        return persistEnabled;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    private static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    private static boolean isBatchEnabled() {
        return batchEnabled;
    }

    private static boolean isHeadlessMode() {
        return headlessMode;
    }

    private static JSONObject getCachedConfig() {
        return cachedConfig;
    }

    private static JSONObject getCachedPolicy() {
        return cachedPolicy;
    }

    private static JSONObject getCachedSchedule() {
        return cachedSchedule;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static Boolean isChangedKey(String key) {
        // Membership uses String.equals, so the match is case-sensitive.
        return changedKeys.contains(key);
    }

    // Rounds the distance to a multiple of 5 and grows the base distance proportionally.
    private static float computeScaledDistance(float distance) {
        // Non-positive distances and stationary mode return the base distance unchanged. For
        // example, distance 13 gives 13/5 + 0.5 = 3.1, floored to 3, so 15; normalized is 3, and
        // with baseDistance 10 and scaleFactor 0.5 the result is 10 + 10*0.5*3 = 25. Distance 12
        // rounds to 10 and gives 20.
        if (distance <= 0 || isStationaryMode()) {
            return baseDistance;
        }
        double roundedDistance = Math.floor(Double.valueOf(distance) / SECONDS_5 + 0.5) * SECONDS_5;

        float normalizedDistance = (float) (roundedDistance / SECONDS_5);
        if (normalizedDistance < 0) {
            normalizedDistance = 0;
        }
        return baseDistance + baseDistance * scaleFactor * normalizedDistance;
    }

    private static void markConfigLoaded() {
        // Called by verifyAppSignature once a digest instance exists, whether or not the
        // comparison later succeeds.
        configLoaded = true;
    }

    /**
     * The field changes at once; apply writes the preference asynchronously, so a process killed
     * right after may lose it.
     */
    private static void setLastSyncTime(long time) {
        lastSyncTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), lastSyncTime);
        editor.apply();
    }

    private static Integer normalizeState(Integer state) {
        // Each case assigns the value it matched, and other values skip the switch, so the result
        // always equals the input; a null argument throws on unboxing.
        switch (state)
        {
            case -2:
                state = -2;
                break;
            case -1:
                state = -1;
                break;
            case 0:
                state = 0;
                break;
            case 1:
                state = 1;
                break;
            case 2:
                state = 2;
                break;
        }
        return state;
    }

    /**
     * Maps 100 to 104, 1000 or 3000 to 105, and -2, -1 or 0 to 100; any other code, e.g. 5 or
     * 3001, becomes 102. A null argument throws on unboxing.
     */
    private static Integer mapErrorCode(Integer code) {
        int value = code;
        if (value == 100) {
            return 104;
        } else if (value == 1000 || value == 3000) {
            return 105;
        } else if (value == -2 || value == -1 || value == 0) {
            return 100;
        }
        return 102;
    }

    private static boolean verifySignature(Context context) {
        return verifyAppSignature(context);
    }

    public static void initialize(Context context) {
        // Delegates entirely to LicenseVerifier; no state in this class is changed here.
        LicenseVerifier.checkLicense(context);
    }

    private static String readMetaDataKey(Context context) {
        String str = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_META_DATA is needed, or applicationInfo.metaData is not filled in.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(str, PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // Returns null in three cases: no meta-data bundle, the decoded key absent from it, or
            // the package lookup failing.
            if (bundle == null) {
                return null;
            }
            String key = bundle.getString(Application.decode(""));
            if (key != null) {
                metaDataFound = true;
            }

            return key;
        } catch (PackageManager.NameNotFoundException e) {
          return null;
        }
    }

    // Compares a hex digest of the package name with the key declared in the manifest meta-data.
    private static boolean verifyAppSignature(Context context) {
        // Stored first so that every logFailure call below already knows whether this is a debug
        // build.
        isDebugBuild = isDebuggable(context);

        String packageName = context.getPackageName();
        String apiKey = readMetaDataKey(context);

        // Without a manifest key there is nothing to compare, so the check fails before any digest
        // work.
        if (apiKey == null) {
            logFailure(Application.decode(""), Application.decode(""));
            return false;
        }

        MessageDigest digest = null;
        try {
            // The algorithm name is decoded at run time; if the platform cannot supply it, the
            // failure is logged against the package name.
            digest = MessageDigest.getInstance(Application.decode(""));
        } catch (Exception e) {
            logFailure(Application.decode(""), packageName);
            return false;
        }

        // Set before the comparison, so configLoaded becomes true even when the key later fails to
        // match.
        markConfigLoaded();

        try {
            // The hashed input is the package name followed by two decoded constants, so the
            // expected key depends on the package name.
            String input = packageName + Application.decode("") + Application.decode("");

            byte[] digestBytes = digest.digest(input.getBytes(Application.decode("")));
            // Signum 1 reads the digest bytes as a non-negative number, so a high first bit cannot
            // produce a minus sign.
            BigInteger bigInteger = new BigInteger(1, digestBytes);
            // The format width is two characters per digest byte, e.g. 64 for a 32-byte digest, so
            // each byte contributes a fixed-length part.
            String hexDigest = String.format(Application.decode("") + (digestBytes.length * 2) + Application.decode(""), bigInteger);
            // The comparison ignores case, so the manifest key may be written in either letter
            // case.
            if (hexDigest.equalsIgnoreCase(apiKey)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }

        logFailure(Application.decode(""), packageName);
        return false;
    }

    private static void logSettings() {
        // Sized in advance for the indented settings dump.
        StringBuffer buf = new StringBuffer(4096);
        buf.append(TSLog.header(Application.decode("")));
        try {
            JSONObject json = toJson();
            // Indent of 2 spaces; on a JSONException the header and footer are still logged
            // without the body.
            buf.append(json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buf.append(Application.decode(""));
        TSLog.logger.info(buf.toString());
    }

    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settings.size(); i++) {
            TypedParam param = settings.get(i);
            // Settings never written to prefs are left out, so the dump shows only stored values.
            if (!prefs.contains(param.name)) {
                continue;
            }

            Object value = readPreference(param);
            // Float settings are exported as doubles
            if (param.type == TypedParam.TYPE_FLOAT) {
                // Going through toString keeps the short float text, e.g. 0.1f becomes 0.1 rather
                // than 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }
            try {
                json.put(param.name, value);
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed put skips only this setting; the rest of the object is still built.
                TSLog.logger.error(TSLog.error(Application.decode("") + param.name + Application.decode("")), e);
            }
        }
        return json;
    }

    private static void refreshSettings(Context context) {
        // The result of the re-check is not used here; it runs only for its side effects on the
        // flags.
        if (pendingValidation) {
            verifyAppSignature(context);
        } else if (!isDebuggable(context) && (!configLoaded || !signatureValid || !metaDataFound)) {
            persistAll();
        }
    }

    private static void persistAll() {
        SharedPreferences.Editor edit = prefs.edit();
        for (int i = 0; i < settings.size(); i++) {
            TypedParam param = settings.get(i);
            // Read-only settings that already have a stored value are kept; every other setting is
            // overwritten.
            if (prefs.contains(param.name) && param.readOnly == true) {
                continue;
            }
            // The field receives the converted original value, while writePreference below stores
            // the unconverted original, so prefs can differ from the field after this.
            Object value = resolveValue(param.originalValue, param);
            setFieldByName(value, param);
            writePreference(param.originalValue, param, edit);
        }
        // One apply for the whole batch, so the writes are queued together after the loop.
        edit.apply();
    }

    private static void setFieldByName(Object value, TypedParam param) {
        try {
            // getDeclaredField finds private fields too, but only those declared directly in
            // SettingsManager.
            Field field = SettingsManager.class.getDeclaredField(param.name);
            // For a static field the object argument is ignored, so passing the Field itself
            // works.
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            // A missing field or blocked access is logged and the field keeps its old value; the
            // caller still writes the preference.
            TSLog.logger.error(TSLog.error(Application.decode("") + param.name));
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            TSLog.logger.error(TSLog.error(Application.decode("") + param.name));
            e2.printStackTrace();
        }
    }

    // Passes the value through the setting's converter method, looked up by name.
    private static Object resolveValue(Object value, TypedParam param) {
        Method method = null;
        // A null value is replaced by the original value before any conversion.
        if (value == null) {
            value = param.originalValue;
        }
        // Settings without a converter name keep the value as given.
        if (param.converterName == null) {
            return value;
        }
        try {
            // getMethod only finds public methods, so a converter must be a public static method
            // of this class taking the boxed type that matches the setting's type.
            switch (param.type) {
                case TypedParam.TYPE_INT: {
                    method = SettingsManager.class.getMethod(param.converterName, Integer.class);
                    break;
                }
                case TypedParam.TYPE_LONG: {
                    method = SettingsManager.class.getMethod(param.converterName, Long.class);
                    break;
                }
                case TypedParam.TYPE_STRING: {
                    method = SettingsManager.class.getMethod(param.converterName, String.class);
                    break;
                }
                case TypedParam.TYPE_FLOAT: {
                    method = SettingsManager.class.getMethod(param.converterName, Float.class);
                    break;
                }
            }

            // Boolean and JSON settings have no lookup here, so with a converter name set they get
            // their original value instead of the given one.
            if (method != null) {
                // The receiver argument is ignored for static methods; the converter's return
                // value replaces the value.
                value = method.invoke(SettingsManager.class, value);
            } else {
                value = param.originalValue;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            // Each lookup or invocation failure is logged and yields null, which setFieldByName
            // then stores in the field.
            return null;
        } catch (IllegalAccessException e1) {
            TSLog.logger.error(TSLog.error(e1.getMessage()));
            e1.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        }
        return value;
    }

    private static void writePreference(Object value, TypedParam param, SharedPreferences.Editor editor) {
        // The value must already be the boxed type that matches the setting; any other type throws
        // ClassCastException, and a null number or boolean throws when unboxed.
        switch (param.type) {
            case TypedParam.TYPE_LONG:
                editor.putLong(param.name, ((Long) value));
                break;
            case TypedParam.TYPE_BOOLEAN:
                editor.putBoolean(param.name, ((Boolean) value));
                break;
            case TypedParam.TYPE_FLOAT:
                editor.putFloat(param.name, ((Float) value));
                break;
            case TypedParam.TYPE_INT:
                editor.putInt(param.name, ((Integer) value));
                break;
            // JSON objects and arrays are stored as their string form and parsed back in
            // readPreference.
            case TypedParam.TYPE_JSON_OBJECT:
            case TypedParam.TYPE_JSON_ARRAY:
                editor.putString(param.name, value.toString());
                break;
            case TypedParam.TYPE_STRING:
                // A null string is passed through as null rather than as literal text.
                editor.putString(param.name, (value != null) ? value.toString() : null);
                break;
            // Unknown types write nothing for this key.
            default:
                break;
        }
    }

    private static Object readPreference(TypedParam param) {
        Object value = null;
        try {
            // Each read uses the original value as the default, so a missing key yields the
            // original value without touching prefs.
            switch (param.type) {
                case TypedParam.TYPE_BOOLEAN:
                    value = prefs.getBoolean(param.name, (Boolean)param.originalValue);
                    break;
                case TypedParam.TYPE_LONG:
                    value = prefs.getLong(param.name, (Long)param.originalValue);
                    break;
                case TypedParam.TYPE_FLOAT:
                    value = prefs.getFloat(param.name, (Float)param.originalValue);
                    break;
                case TypedParam.TYPE_INT:
                    value = prefs.getInt(param.name, (Integer)param.originalValue);
                    break;
                case TypedParam.TYPE_JSON_OBJECT:
                    try {
                        // Stored JSON that no longer parses is logged and replaced by an empty
                        // object, not by the original value.
                        value = new JSONObject(prefs.getString(param.name, param.originalValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + param.name));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case TypedParam.TYPE_JSON_ARRAY:
                    try {
                        value = new JSONArray(prefs.getString(param.name, param.originalValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + param.name));
                        // Same as above for arrays: unparsable text gives an empty array.
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                case TypedParam.TYPE_STRING:
                    value = prefs.getString(param.name, (param.originalValue != null) ? param.originalValue.toString() : null);
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + param.name + Application.decode("")));
            value = param.originalValue;
        }
        // Types not handled in the switch leave value null.
        return value;
    }

    private static void setAuthToken(String token) {
        authToken = token;
    }

    private static void setSettingsLoaded(boolean loaded) {
        settingsLoaded = loaded;
    }

    private static void setDebugMode(boolean newDebug) {
        debugMode = newDebug;
        SharedPreferences.Editor editor = prefs.edit();
        // The field and the stored flag change together; apply writes asynchronously.
        editor.putBoolean(Application.decode(""), debugMode);
        editor.apply();
    }

    private static void emptyHook() {
    }

    private static void setGpsEnabled(Boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null throws when the value is unboxed for putBoolean, after the field has
        // already been set to null.
        gpsEnabled = isEnabled;
        editor.putBoolean(Application.decode(""), gpsEnabled);
        editor.apply();
    }

    private static void setDistanceFilter(Float distance) {
        distanceFilter = distance;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), distanceFilter);
        editor.apply();
    }

    private static void setWifiOnly(boolean wifiOnly) {
        SharedPreferences.Editor editor = prefs.edit();
        // The parameter hides the field, so the class name is needed to reach the field.
        SettingsManager.wifiOnly = wifiOnly;
        editor.putBoolean(Application.decode(""), wifiOnly);
        editor.apply();
    }

    private static void setPlatform(String platform) {
        SettingsManager.platform = platform;
        SharedPreferences.Editor editor = prefs.edit();
        // The field is written through the class name because the parameter has the same name.
        editor.putString(Application.decode(""), SettingsManager.platform);
        editor.apply();
    }

    private static void setDistanceThreshold(Integer threshold)
    {
        // In-memory only; unlike the setters above, nothing is written to prefs.
        distanceThreshold = threshold;
    }

    private static void setBaseDistance(float value) {
        // In-memory only; computeScaledDistance reads this value directly.
        baseDistance = value;
    }

    private static void logFailure(String title, String message) {
        // In debug builds the caller's title and message are replaced by decoded texts before
        // logging and posting.
        if (isDebugBuild) {
            title = Application.decode("");
            message = Application.decode("");
        }

        StringBuffer buf = new StringBuffer();
        buf.append(TSLog.header(title));
        buf.append(TSLog.boxRow(message));
        // Logged at info level through android.util.Log, as a header plus one boxed row.
        Log.i(Application.decode(""), buf.toString());
        // Posted on the default EventBus, so any registered subscriber for SettingsFailureEvent
        // receives the same title and message that was logged.
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    private static ArrayList<Integer> parseActivityTypes(String text) {
        String token;
        ArrayList<Integer> activities = new ArrayList<>();
        // replaceAll and split both take regular expressions; the text is stripped first and then
        // cut into tokens.
        text = text.replaceAll(Application.decode(""), "");
        // An empty string yields one empty token, which reaches the warning branch below and adds
        // nothing.
        String[] tokens = text.split(Application.decode(""));
        List<String> tokenList = Arrays.asList(tokens);
        Iterator<String> iterator = tokenList.iterator();
        // Order and duplicates are kept, so listing a type twice adds its constant twice.
        while (iterator.hasNext()) {
            token = iterator.next();
            if (token.equalsIgnoreCase(Application.decode(""))) {
                activities.add(DetectedActivity.IN_VEHICLE);
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                activities.add(DetectedActivity.ON_BICYCLE);
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                activities.add(DetectedActivity.ON_FOOT);
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                activities.add(DetectedActivity.RUNNING);
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                activities.add(DetectedActivity.WALKING);
            } else {
                // Unrecognised tokens are logged and skipped; parsing continues with the next
                // token.
                TSLog.logger.warn(TSLog.error(Application.decode("") + token));
            }
        }
        return activities;
    }

    private static void loadFromJson(JSONObject config) {
        // Cleared first, so changedKeys afterwards reflects only this config.
        changedKeys.clear();

        SharedPreferences.Editor edit = prefs.edit();

        for (int i = 0; i < settings.size(); i++) {
            TypedParam param = settings.get(i);
            // Hidden settings and keys absent from the config are left untouched in both the field
            // and prefs.
            if (param.hidden || !config.has(param.name)) {
                continue;
            }

            try {
                // The name is recorded before parsing, so a key whose value throws JSONException
                // is still listed as changed.
                changedKeys.add(param.name);
                Object value = parseJsonValue(config, param);

                // The field receives the converted value while prefs receives the parsed value
                // before conversion.
                setFieldByName(resolveValue(value, param), param);
                writePreference(value, param, edit);
            } catch (JSONException e) {
                // A JSONException skips only this setting; the loop continues.
                e.printStackTrace();
            }
        }
        // Runs after the loop so TSLog picks up log settings that this config may have just
        // changed.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxHistory());
        edit.apply();

        // Set even when no keys matched or some failed, so isLoaded means a config has been
        // applied once, not that it was complete.
        loaded = true;
    }

    // Reads a typed value from the config and raises it to the setting's minimum when below it.
    private static Object parseJsonValue(JSONObject config, TypedParam param) throws JSONException {
        // Throws JSONException if the key is missing; loadFromJson checks has() first.
        Object value = config.get(param.name);

        // JSONObject.NULL equals null, so an explicit JSON null yields the original value and
        // skips the minimum check.
        if (value.equals(null)) {
            value = param.originalValue;
            return value;
        }
        switch (param.type) {
            case TypedParam.TYPE_INT:
                try {
                    // The catch blocks below turn a NumberFormatException into a warning and the
                    // original value; a JSONException propagates to loadFromJson, which skips the
                    // setting.
                    value = config.getInt(param.name);
                } catch (NumberFormatException e) {
                    TSLog.logger.warn(TSLog.warn(Application.decode("") + param.name
                            + Application.decode("") + value + Application.decode("") + param.originalValue + Application.decode("")));
                    value = param.originalValue;
                    return value;
                }
                break;
            case TypedParam.TYPE_FLOAT:
                try {
                    // The double is narrowed to float, so very precise numbers lose digits.
                    value = (float) config.getDouble(param.name);
                } catch (NumberFormatException e) {
                    TSLog.logger.warn(TSLog.warn(Application.decode("") + param.name
                            + Application.decode("") + value + Application.decode("") + param.originalValue + Application.decode("")));
                    value = param.originalValue;
                    return value;
                }
                break;
            case TypedParam.TYPE_LONG:
                try {
                    value = config.getLong(param.name);
                } catch (NumberFormatException e) {
                    TSLog.logger.warn(TSLog.warn(Application.decode("") + param.name
                            + Application.decode("") + value + Application.decode("") + param.originalValue + Application.decode("")));
                    value = param.originalValue;
                    return value;
                }
                break;
            case TypedParam.TYPE_BOOLEAN:
                try {
                    value = config.getBoolean(param.name);
                } catch (NumberFormatException e) {
                    TSLog.logger.warn(TSLog.warn(Application.decode("") + param.name
                            + Application.decode("") + value + Application.decode("") + param.originalValue + Application.decode("")));
                    value = param.originalValue;
                    return value;
                }
                break;
        }
        // String and JSON settings, and any setting without a minimum, return here unchanged.
        if (param.minimum == null) {
            return value;
        }

        Object minValue = null;

        // Only int, long and float settings are clamped; a boolean with a minimum falls through
        // with minValue still null.
        switch (param.type) {
            case TypedParam.TYPE_INT:
                if ((Integer) value < (int) param.minimum) {
                    minValue = param.minimum;
                }
                break;
            case TypedParam.TYPE_LONG:
                if ((Long) value < (Long) param.minimum) {
                    minValue = param.minimum;
                }
                break;
            case TypedParam.TYPE_FLOAT:
                if ((float) value < (float) param.minimum) {
                    minValue = param.minimum;
                }
                break;
        }

        // Values below the minimum are raised to it with a warning, e.g. minimum 10 and value 3
        // gives 10; values at or above it stay as they are.
        if (minValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + param.name
                    + Application.decode("") + value + Application.decode("") + minValue));
            value = minValue;
        }
        return value;
    }
}
