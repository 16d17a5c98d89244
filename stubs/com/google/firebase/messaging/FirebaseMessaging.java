// Stand-in for Firebase Messaging, which can't be had here: it keeps the topics that the app is
// subscribed to instead of telling a server.
package com.google.firebase.messaging;

import c.b.b.d.i.i_2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Gives the instance. */
    public static FirebaseMessaging a() {
        return instance;
    }

    /** Subscribes to a topic. */
    public i_2<Void> g(String topic) {
        topics.add(topic);
        return new i_2<>(true);
    }

    /** Unsubscribes from a topic. */
    public i_2<Void> h(String topic) {
        topics.remove(topic);
        return new i_2<>(true);
    }
}
