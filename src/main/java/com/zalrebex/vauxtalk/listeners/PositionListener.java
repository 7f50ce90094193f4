/*
 * Callback interface that reports a changed position as a single int.
 */
package com.zalrebex.vauxtalk.listeners;

public interface PositionListener {
    void onPositionChanged(int position);
}
