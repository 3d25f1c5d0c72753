// Stand-in for Firebase Cloud Messaging's client (needs Google Play services and FCM's servers):
// a message as FCM hands it to the service, holding what it was built with. Sender, recipient and
// priority are unknown here.
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        // Always null here, whereas the real message returns the sender.
        return null;
    }

    public String getTo() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public int getPriority() {
        return 0;
    }

    public int getOriginalPriority() {
        return 0;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Only title and body are kept here, whereas the real notification also returns click action,
     * sound, channel and image from the payload.
     */
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return null;
        }

        public String getSound() {
            return null;
        }

        public String getChannelId() {
            return null;
        }

        public Uri getImageUrl() {
            return null;
        }
    }
}
