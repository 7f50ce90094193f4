package com.zalrebex.zangi.core.service;

/**
 * A module with its own life outside the engine's start/stop: it can be stopped and asked
 * whether it is active.
 */
public interface ServiceModule {

    boolean stop();

    boolean isActive();
}
