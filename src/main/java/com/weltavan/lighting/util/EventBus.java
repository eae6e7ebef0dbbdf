package com.weltavan.lighting.util;

import java.util.HashSet;
import java.util.Set;

/**
 * The app-wide registry of subscribers. Activities register while they exist; nothing posts
 * events, so the registry only keeps the set.
 */
public class EventBus {

    private static EventBus instance;

    private final Set<Object> subscribers = new HashSet<>();

    private EventBus() {
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }
}
