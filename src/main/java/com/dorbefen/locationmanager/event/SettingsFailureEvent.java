package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings fail their licence check.
 */
public class SettingsFailureEvent {
    private final String title;
    private final String message;

    /**
     * Title and message are kept as given.
     */
    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
