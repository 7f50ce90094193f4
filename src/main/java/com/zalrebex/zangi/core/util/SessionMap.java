package com.zalrebex.zangi.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A synchronized map. With ordered=true it keeps insertion order. values() returns a copy, so
 * callers may iterate it while other threads change the map.
 */
public class SessionMap<K, V> {
    private final Map<K, V> map;

    public SessionMap(boolean ordered) {
        map = ordered ? new LinkedHashMap<K, V>() : new HashMap<K, V>();
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized int size() {
        return map.size();
    }

    public synchronized Collection<V> values() {
        return new ArrayList<V>(map.values());
    }
}
