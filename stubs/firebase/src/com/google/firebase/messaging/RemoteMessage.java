// Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Cloud Messaging
// (firebase-messaging): a push message, read from the extras of the intent that delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    /** Extra keys of the notification part; every other extra but "from" is data. */
    public static final String EXTRA_NOTIFICATION_TITLE = "gcm.notification.title";
    public static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";
    public static final String EXTRA_FROM = "from";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** Who sent the message. */
    public String getFrom() {
        return extras.getString(EXTRA_FROM);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.equals(EXTRA_FROM) && !key.equals(EXTRA_NOTIFICATION_TITLE) && !key.equals(EXTRA_NOTIFICATION_BODY)) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        return data;
    }

    /** The notification part, or null when the message carries no title or body. */
    public Notification getNotification() {
        if (!extras.containsKey(EXTRA_NOTIFICATION_TITLE) && !extras.containsKey(EXTRA_NOTIFICATION_BODY)) {
            return null;
        }
        return new Notification(extras.getString(EXTRA_NOTIFICATION_TITLE), extras.getString(EXTRA_NOTIFICATION_BODY));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
