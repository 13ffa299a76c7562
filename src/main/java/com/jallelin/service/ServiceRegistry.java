package com.jallelin.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services by type: the app registers an implementation, library code finds it.
 */
public class ServiceRegistry {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    /** Registers the service under its type; null removes the type's service. */
    public static <T> void register(Class<T> type, T service) {
        if (service == null) {
            services.remove(type);
        } else {
            services.put(type, service);
        }
    }

    /** The service registered under the type, or null. */
    public static <T> T find(Class<T> type) {
        return type.cast(services.get(type));
    }
}
