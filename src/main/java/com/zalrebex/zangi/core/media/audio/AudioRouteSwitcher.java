package com.zalrebex.zangi.core.media.audio;

/**
 * Proximity-sensor state of the call screen, told to the call audio router.
 */
public interface AudioRouteSwitcher {
    void clearProximity();

    void setProximity();
}
