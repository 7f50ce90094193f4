package com.zalrebex.zangi.core.util;

import java.util.Collection;

/**
 * Finds items by a Filter2.
 */
public final class SessionFilter {

    private SessionFilter() {
    }

    /**
     * The first item that matches, or null.
     */
    public static <T> T find(Collection<T> items, Filter2<T> filter) {
        for (T item : items) {
            if (filter.matches(item)) {
                return item;
            }
        }
        return null;
    }
}
