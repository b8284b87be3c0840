/*
 * Stand-in for Firebase Cloud Messaging's topic client, which no registry reachable here serves.
 * It keeps the set of subscribed topics, where a run can read it.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /**
     * Live set; Firebase's class has no such method.
     */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
