/*
 * Mutable pair of a float level and a muted flag; no range is enforced on the level.
 */
package com.zalrebex.vauxtalk.model;

public class VolumeState {
    float level;

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    boolean muted;
}
