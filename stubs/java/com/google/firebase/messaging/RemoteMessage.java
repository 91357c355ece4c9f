// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging: the served
// firebase-messaging lacks the FirebaseInstanceIdService the app extends, so iid and messaging are
// stand-ins together). One push message: its data map and, for a console message, a notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    /** Builds a message, as the push service does when one arrives. */
    public static class Builder {
        private final Map<String, String> data = new HashMap<>();
        private Notification notification;

        /** to: the receiver's address, as the push service has it (not kept). */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setNotificationBody(String body) {
            notification = new Notification(body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data, notification);
        }
    }
}
