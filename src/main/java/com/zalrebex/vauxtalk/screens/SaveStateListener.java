/*
 * Receives each prompt choice as a type code, a time in milliseconds and whether the prompt was
 * skipped.
 */
package com.zalrebex.vauxtalk.screens;

public interface SaveStateListener {
    void saveState(int type, long millis, boolean skipAction);
}
