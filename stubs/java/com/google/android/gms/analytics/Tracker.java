// Stands in for Google Analytics' Tracker: keeps the hits sent (getHits, for tests) instead of sending them.
package com.google.android.gms.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
