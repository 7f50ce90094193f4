/*
 * Base checks that most service interfaces here extend.
 */
package com.zalrebex.zangi.core.service;

public interface ServiceState {
    public boolean isAvailable();
    public boolean isEnabled();
}
