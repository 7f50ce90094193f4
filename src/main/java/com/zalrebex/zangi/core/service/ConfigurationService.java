/*
 * Declares typed get and write methods over one key/value store of settings, plus clear and the
 * availability checks inherited from ServiceState. Every getter takes a default value. The write
 * overloads without commit leave the timing of persistence to the implementation;
 * ConfigurationServiceImpl writes them in the background.
 */
package com.zalrebex.zangi.core.service;

/**
 * The persisted key/value settings: identity, server endpoints, flags. The put, set, save and
 * "System" forms all write and read the one store; commit=true writes through at once.
 */
public interface ConfigurationService extends ServiceState {

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    long getLong(String key, long defaultValue);

    float getFloat(String key, float defaultValue);

    void putString(String key, String value);

    void putString(String key, String value, boolean commit);

    void putInt(String key, int value);

    void putInt(String key, int value, boolean commit);

    void putBoolean(String key, boolean value);

    void putBoolean(String key, boolean value, boolean commit);

    /**
     * putLong and putFloat have no overload without commit, so every caller must choose between
     * writing through at once and writing later.
     */
    void putLong(String key, long value, boolean commit);

    void putFloat(String key, float value, boolean commit);

    void setString(String key, String value);

    void setString(String key, String value, boolean commit);

    void setInt(String key, int value);

    void setBoolean(String key, boolean value);

    void setBoolean(String key, boolean value, boolean commit);

    void setValue(String key, String value);

    void setValue(String key, String value, boolean commit);

    void setValue(String key, int value, boolean commit);

    void setValue(String key, boolean value);

    void setValue(String key, boolean value, boolean commit);

    void saveBoolean(String key, boolean value, boolean commit);

    boolean getSystemBoolean(String key, boolean defaultValue);

    void setSystemBoolean(String key, boolean value);

    void setSystemBoolean(String key, boolean value, boolean commit);

    long getSystemLong(String key, long defaultValue);

    void setSystemLong(String key, long value, boolean commit);

    /**
     * Removes every stored setting at once, not a single key.
     */
    void clear();
}
