package com.garlevel.abdulwadood.hanif;

import android.app.Service;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;

/** The services a test runs as the system would, by class name: each created once, all destroyed at the end. */
final class RunningServices {
    private final Map<String, Service> running = new HashMap<>();

    @SuppressWarnings("unchecked")
    Service get(String className) {
        return running.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    Service get(Class<? extends Service> type) {
        return get(type.getName());
    }

    /** Takes the service out, as if its process had gone; the caller destroys it. */
    Service remove(String className) {
        return running.remove(className);
    }

    void destroyAll() {
        for (Service service : running.values()) service.onDestroy();
    }
}
