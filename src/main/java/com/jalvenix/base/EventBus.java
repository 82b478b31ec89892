package com.jalvenix.base;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The objects that hear the app's events while they live; one that is done unregisters.
 */
public class EventBus {
	private static final EventBus INSTANCE = new EventBus();

	private final Set<Object> subscribers = Collections.synchronizedSet(new HashSet<Object>());

	public static EventBus getInstance() {
		return INSTANCE;
	}

	public void unregister(Object subscriber) {
		subscribers.remove(subscriber);
	}
}
