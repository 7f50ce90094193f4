package com.zalrebex.zangi.core.model;

/**
 * Record kept with each call (AbstractCall); it carries no data of its own yet.
 */
public class CallRecord {
}
