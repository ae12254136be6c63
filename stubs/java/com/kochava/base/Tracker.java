/*
 * Stand-in for the Kochava SDK's Tracker, with only the members this app calls.
 * It sends nothing anywhere: it keeps the configured app guid and the events sent after
 * configure (events sent before configure are ignored, as the real SDK does).
 * getConfiguredAppGuid, getSentEvents, Event.getEventName and Event.getCustomData are for tests only.
 */
package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private static String appGuid;
    private static final List<Event> sentEvents = new ArrayList<>();

    private Tracker() {
    }

    public static void configure(Configuration configuration) {
        appGuid = configuration.appGuid;
    }

    public static void sendEvent(Event event) {
        if (appGuid == null) {
            return;
        }
        sentEvents.add(event);
    }

    /** For tests only. */
    public static String getConfiguredAppGuid() {
        return appGuid;
    }

    /** For tests only. */
    public static List<Event> getSentEvents() {
        return sentEvents;
    }

    public static final class Configuration {
        private String appGuid;

        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }
    }

    public static final class Event {
        private final String eventName;
        private final Map<String, Object> customData = new LinkedHashMap<>();

        public Event(String eventName) {
            this.eventName = eventName;
        }

        public Event addCustom(String key, String value) {
            customData.put(key, value);
            return this;
        }

        public Event addCustom(String key, double value) {
            customData.put(key, value);
            return this;
        }

        /** For tests only. */
        public String getEventName() {
            return eventName;
        }

        /** For tests only. */
        public Map<String, Object> getCustomData() {
            return customData;
        }
    }
}
