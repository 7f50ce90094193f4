/*
 * Implements the settings store by handing each call to one SharedPreferences file, opened in the
 * constructor. Reads go straight to the preferences. Each write opens a fresh editor, sets one key
 * and passes it to write, which saves either synchronously or in the background according to
 * commit. The overloads without commit and the set, save and System forms all funnel into the put
 * methods, so apart from clear those are the only places that touch an editor.
 */
package com.zalrebex.zangi.core.service.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.ConfigurationService;

/**
 * ConfigurationService over one SharedPreferences file, so the settings outlive the process and
 * every instance sees the same values.
 */
public class ConfigurationServiceImpl implements ConfigurationService {
    public static final String PREFERENCES_NAME = "zangi_configuration";
    private final SharedPreferences preferences;

    public ConfigurationServiceImpl() {
        // MODE_PRIVATE keeps the file readable only by this app. The application context must
        // already be set when an instance is built.
        preferences = ZangiApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true unconditionally, as isEnabled does, so callers never see this service as off.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * commit blocks until the file is written. apply updates the in-memory values at once and
     * writes the file in the background. In either case a read made right after the call already
     * sees the new value.
     */
    private static void write(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        // The typed getters throw ClassCastException when the key holds a value of another type,
        // e.g. getInt on a key written with putString. The default is returned only when the key
        // is absent.
        return preferences.getString(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        // The forms without commit pass false, so they never block on disk.
        putString(key, value, false);
    }

    @Override
    public void putString(String key, String value, boolean commit) {
        // Each call edits one key, so two puts in a row are two separate writes, not one atomic
        // change.
        write(preferences.edit().putString(key, value), commit);
    }

    @Override
    public void putInt(String key, int value) {
        putInt(key, value, false);
    }

    @Override
    public void putInt(String key, int value, boolean commit) {
        write(preferences.edit().putInt(key, value), commit);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    @Override
    public void putBoolean(String key, boolean value, boolean commit) {
        write(preferences.edit().putBoolean(key, value), commit);
    }

    @Override
    public void putLong(String key, long value, boolean commit) {
        write(preferences.edit().putLong(key, value), commit);
    }

    @Override
    public void putFloat(String key, float value, boolean commit) {
        write(preferences.edit().putFloat(key, value), commit);
    }

    @Override
    public void setString(String key, String value) {
        // The set and save methods are aliases that make the same put and commit choice, so one
        // can replace another without changing behaviour.
        putString(key, value, false);
    }

    @Override
    public void setString(String key, String value, boolean commit) {
        putString(key, value, commit);
    }

    @Override
    public void setInt(String key, int value) {
        putInt(key, value, false);
    }

    @Override
    public void setBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    @Override
    public void setBoolean(String key, boolean value, boolean commit) {
        putBoolean(key, value, commit);
    }

    @Override
    public void setValue(String key, String value) {
        putString(key, value, false);
    }

    @Override
    public void setValue(String key, String value, boolean commit) {
        putString(key, value, commit);
    }

    @Override
    public void setValue(String key, int value, boolean commit) {
        putInt(key, value, commit);
    }

    @Override
    public void setValue(String key, boolean value) {
        putBoolean(key, value, false);
    }

    @Override
    public void setValue(String key, boolean value, boolean commit) {
        putBoolean(key, value, commit);
    }

    @Override
    public void saveBoolean(String key, boolean value, boolean commit) {
        putBoolean(key, value, commit);
    }

    @Override
    public boolean getSystemBoolean(String key, boolean defaultValue) {
        // Uses the same key space as getBoolean, so a value written with setBoolean is read back
        // here.
        return getBoolean(key, defaultValue);
    }

    @Override
    public void setSystemBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    @Override
    public void setSystemBoolean(String key, boolean value, boolean commit) {
        putBoolean(key, value, commit);
    }

    @Override
    public long getSystemLong(String key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    @Override
    public void setSystemLong(String key, long value, boolean commit) {
        putLong(key, value, commit);
    }

    @Override
    public void clear() {
        // Always commits, so the call returns only after every key in this file is removed from
        // disk.
        preferences.edit().clear().commit();
    }
}
