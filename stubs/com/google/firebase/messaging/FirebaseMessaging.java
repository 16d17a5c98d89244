// Stand-in for Firebase Messaging, which can't be had here: it keeps the topics that the app is
// subscribed to instead of telling a server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Gives the instance. */
    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Subscribes to a topic. */
    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        // Returns an already finished task, and no server is contacted.
        return Tasks.forResult(null);
    }

    /** Unsubscribes from a topic. */
    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
