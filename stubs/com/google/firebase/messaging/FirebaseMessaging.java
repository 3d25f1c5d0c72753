// Stand-in for Firebase Cloud Messaging's client (needs Google Play services and FCM's servers):
// keeps this app's topics and auto-init flag here, and refuses the topic names that FCM refuses.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9_.~%-]{1,900}");
    private static FirebaseMessaging instance;

    private final Set<String> topics = new HashSet<>();
    private boolean autoInitEnabled = true;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        return changeTopics(topic, true);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopics(topic, false);
    }

    private Task<Void> changeTopics(String topic, boolean subscribe) {
        if (!TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        // Completes at once, whereas the real task finishes only after FCM's servers answer.
        return Tasks.forResult(null);
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        // Kept only in memory for this process, whereas the real client persists the setting
        // across app restarts.
        autoInitEnabled = enabled;
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
