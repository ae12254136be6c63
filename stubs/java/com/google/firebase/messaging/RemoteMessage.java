/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, with only the members this app calls.
 * A test builds one with new RemoteMessage.Builder(to).addData(key, value).build(); such a
 * message has no sender and no notification payload, as with the real builder.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public String getFrom() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private Notification() {
        }

        public String getBody() {
            return null;
        }
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        /**
         * The address is ignored here, while the real builder stores it and throws for one that is
         * empty or has no @.
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data));
        }
    }
}
