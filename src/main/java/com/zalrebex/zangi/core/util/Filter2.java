package com.zalrebex.zangi.core.util;

/**
 * A condition on one item.
 */
public interface Filter2<T> {
    boolean matches(T item);
}
