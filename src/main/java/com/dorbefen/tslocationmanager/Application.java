package com.dorbefen.tslocationmanager;

/**
 * Holds the library's hidden strings: each call hands its argument back as it is.
 */
public class Application {
    /**
     * Each call returns exactly its argument, null included.
     */
    public static String decode(String value) {
        return value;
    }

    public static String bHycEDDt(String value) {
        return value;
    }
}
