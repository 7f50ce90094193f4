/*
 * One operation to load server settings; SettingsServiceImpl runs it asynchronously.
 */
package com.zalrebex.zangi.core.service;

public interface SettingsService extends ServiceState {

    void loadSettings();

}
