/*
 * Decides whether the host app may run by reading a license key from its manifest meta-data and
 * comparing it against a hash built from an optional tool prefix and the package name. isLicensed
 * runs verifySignature at most until a run sticks, and verifySignature calls readLicenseKey and
 * invokeReflectiveHash, then reportError on any failure. Results live in three static flags shared
 * across calls. A set application flag (isFlagSet) makes isLicensed return true whatever the hash
 * check says.
 */
package com.dorbefen.locationmanager.verification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReportTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

/**
 * Checks the license key from the application meta-data against a hash of the package name.
 */
public class LicenseVerifier {
    private static final String stringConst1 = Application.decode("");
    private static final String stringConst2 = Application.decode("");
    private static final String stringConst3 = Application.decode("");
    private static final String stringConst4 = Application.decode("");
    private static final String stringConst5 = Application.decode("");
    private static final String stringConst6 = Application.decode("");
    private static final String stringConst7 = Application.decode("");
    private static final String stringConst8 = Application.decode("");
    private static final String stringConst9 = Application.decode("");
    private static final String stringConst10 = Application.decode("");
    private static final String stringConst11 = Application.decode("");
    private static final String stringConst12 = Application.decode("");
    private static final String stringConst13 = Application.decode("");
    private static final String stringConst14 = Application.decode("");
    private static final String stringConst15 = Application.decode("");
    private static final String stringConst16 = Application.decode("");
    private static final String stringConst17 = Application.decode("");
    private static final String stringConst18 = Application.decode("");
    private static final String stringConst19 = Application.decode("");
    /**
     * Created on first use by getMainHandler, so error reports are always posted to the main
     * looper.
     */
    private static Handler mainHandler;

    /**
     * verificationChecked is set before each run and cleared again after a failure unless
     * isFlagSet held, so a failed check is retried on the next isLicensed call. hasLicenseMetaData
     * is set only by readLicenseKey when a key is found and is never cleared. verifiedOk holds the
     * last verifySignature result.
     */
    private static boolean verificationChecked = false;
    private static boolean hasLicenseMetaData = false;
    private static boolean verifiedOk = false;

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Called for its side effects: the first verification run and any error report it logs and
     * posts; the boolean is dropped.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    /**
     * Builds a boxed message from the title, package name and error, adds an extra row when
     * isFlagSet holds, logs it at error level, and posts an ErrorReportTask to the main thread.
     */
    private static void reportError(Context context, String title, String error) {
        StringBuffer sb = new StringBuffer();
        String applicationId = context.getPackageName();
        sb.append(TSLog.header(title + Application.decode("") + applicationId));
        sb.append(TSLog.boxRow(error));
        if (isFlagSet(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        getMainHandler().post(new ErrorReportTask(context, title, error));
    }

    /**
     * Class.forName also initializes the class if it loads; only ClassNotFoundException is turned
     * into false.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Each of these probes tests for one or two named classes on the classpath; verifySignature
     * uses them to choose the hash prefix.
     */
    private static boolean hasFirstToolClasses() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }

    private static boolean hasSecondToolClasses() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }

    private static boolean hasThirdToolClasses() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }

    private static boolean hasFourthToolClass() {
        return classExists(Application.decode(""));
    }

    /**
     * Re-verifies only while verificationChecked is false. After a success, or after a failure
     * with the flag set, later calls reuse the stored result without rereading meta-data.
     */
    public static boolean isLicensed(Context context) {
        if (!verificationChecked) {
            verifiedOk = verifySignature(context);
        }
        // The flag check comes first, so a set flag licenses the app even with no key or a wrong
        // one.
        return isFlagSet(context) || (verificationChecked && verifiedOk && hasLicenseMetaData);
    }

    /**
     * Tests the application's flags against a flag mask read by reflection from ApplicationInfo.
     */
    private static boolean isFlagSet(Context context) {
        // Any lookup or reflection failure yields false, so errors here never grant a license.
        String packageName = context.getPackageName();

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            int flagMask;
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagField.getInt(flagField);
                flagMask = flagField.getInt(flagField);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // True when any bit of the mask is in the app flags; for example mask 0x2 with flags
            // 0x6 gives 0x2, so true.
            return (ai.flags & flagMask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean verifySignature(Context context) {
        // The prefix stays empty unless a probe finds its classes; the probes run in the order
        // first, third, second, fourth, and the first match wins.
        String enabledToolPrefix = "";

        if (hasFirstToolClasses()) {
            enabledToolPrefix = "";
        } else if (hasThirdToolClasses()) {
            enabledToolPrefix = "";
        } else if (hasSecondToolClasses()) {
            enabledToolPrefix = "";
        } else if (hasFourthToolClass()) {
            enabledToolPrefix = "";
        }

        enabledToolPrefix = Application.decode(enabledToolPrefix);

        String applicationId = context.getPackageName();
        String originHash = readLicenseKey(context);

        boolean flagSet = isFlagSet(context);

        // Marked before the outcome is known; each failure path below clears it again unless
        // flagSet is true.
        markChecked();

        // A missing key or missing meta-data bundle ends here with an error report and no hash
        // attempt.
        if (originHash == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            if (!flagSet) {
                verificationChecked = false;
            }
            return false;
        }

        byte[] testHash = null;
        try {
            // The hashed text joins the prefix, fixed pieces and the package name, so a key only
            // matches the package it was made for.
            String signature = enabledToolPrefix + Application.decode("") + applicationId + Application.decode("") + Application.decode("");

            testHash = invokeReflectiveHash(signature);

            if (testHash != null) {
                // BigInteger(1, ...) treats the bytes as a non-negative number, and the width in
                // the format is twice the byte count, so a 32-byte hash gives 64. The comparison
                // ignores case.
                if (String.format(Application.decode("") + testHash.length * 2 + Application.decode(""), new BigInteger(1, testHash)).equalsIgnoreCase(originHash)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }

        // Reached on a mismatch, on a null hash, or after any exception in hashing; the stored key
        // is appended to the report.
        reportError(context, Application.decode(""), Application.decode("") + originHash);
        if (!flagSet) {
            verificationChecked = false;
        }
        return false;
    }

    private static String readLicenseKey(Context context) {
        try {
            String packageName = context.getPackageName();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) {
                return null;
            }

            String originHash = null;

            // The first meta-data key takes priority; the second is read only when the first is
            // absent. getString returns null for a value that isn't a string, which counts as no
            // key.
            if (bundle.containsKey(Application.decode(""))) {
                originHash = bundle.getString(Application.decode(""));
            } else if (bundle.containsKey(Application.decode(""))) {
                originHash = bundle.getString(Application.decode(""));
            }

            if (originHash == null) {
                return null;
            }

            hasLicenseMetaData = true;
            return originHash;
        } catch (PackageManager.NameNotFoundException e) {
            // The package lookup failed, so it is reported here and verifySignature then reports a
            // missing key as well.
            reportError(context, Application.decode(""), e.getMessage());
            return null;
        }
    }

    /**
     * Loads the hashing class by name, gets an instance through its static factory taking a
     * String, then calls its byte[] method on the encoded signature. Every failure is logged and
     * gives null.
     */
    private static byte[] invokeReflectiveHash(String signature) {
        byte[] hash = null;
        try {
            Class<?> hashClass = Class.forName(Application.decode(""));
            Method getInstance = hashClass.getMethod(Application.decode(""), new Class[]{String.class});
            Method getHash = hashClass.getMethod(Application.decode(""), new Class[]{byte[].class});
            // The factory is static, so the hashClass argument passed as the receiver is ignored
            // by invoke.
            Object labInstance = getInstance.invoke(hashClass, Application.decode(""));
            byte[] signatureBytes = signature.getBytes(Application.decode(""));
            hash = (byte[]) getHash.invoke(labInstance, new Object[]{signatureBytes});
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return hash;
    }

    /**
     * Kept as the only place that sets verificationChecked to true.
     */
    private static void markChecked() {
        verificationChecked = true;
    }
}
