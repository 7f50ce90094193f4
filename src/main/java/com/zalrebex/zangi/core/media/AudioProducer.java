package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.BaseWrapper;

/**
 * Common state of the media plugins of a call session (audio player, audio capture, video
 * renderer). A plugin is ready once a native wrapper is attached.
 */
public abstract class AudioProducer {
    protected boolean enabled = true;
    protected boolean started;
    protected boolean paused;
    protected boolean prepared;
    protected boolean ready;
    protected boolean playing;
    protected int pluginId;
    protected String sessionId;

    protected AudioProducer(BaseWrapper wrapper) {
        ready = wrapper != null;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
