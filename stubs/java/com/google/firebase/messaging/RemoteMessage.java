// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging: the served
// firebase-messaging lacks the FirebaseInstanceIdService the app extends, so iid and messaging are
// stand-ins together). One push message: its data map. The stand-in push service hands in data
// messages only, so there is no notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification part of a console message; null, as every message here is a data message. */
    public Notification getNotification() {
        return null;
    }

    /** The notification part of a console message. */
    public abstract static class Notification {
        public abstract String getBody();
    }
}
