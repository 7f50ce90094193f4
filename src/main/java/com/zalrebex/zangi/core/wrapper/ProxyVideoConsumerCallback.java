package com.zalrebex.zangi.core.wrapper;

/**
 * Callbacks of the native video consumer, registered with ZangiWrapper.setVideoHandler. The
 * engine calls them to prepare, start, pause and stop rendering and to hand over decoded frames
 * (videoHandler(data, w, h)) or to signal that a frame is ready natively (videoHandler()).
 */
public abstract class ProxyVideoConsumerCallback {

    public abstract int consume();

    public abstract int pause();

    public abstract int prepare(int pluginId, int width, int height);

    public abstract int start();

    public abstract int stop();

    public abstract void videoHandler(byte[] data, int width, int height);

    public abstract void videoHandler();
}
