/*
 * Callback interface that accepts a single untyped Object value on each call.
 */
package com.zalrebex.vauxtalk.listeners;

public interface ValueListener {
    void accept(Object param);
}
