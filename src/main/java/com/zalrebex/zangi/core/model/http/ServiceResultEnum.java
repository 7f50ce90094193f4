package com.zalrebex.zangi.core.model.http;

/**
 * Status of a server reply.
 */
public enum ServiceResultEnum {
    SUCCESS, FAILED
}
