/*
 * Keeps string key/value pairs in the settings table of the app database. getValue reads a key,
 * updateValue overwrites an existing row and insertValue adds a new one. An update on an absent
 * key changes no rows, so callers must choose between update and insert themselves. Each method
 * fetches the database from the AppDatabaseHelper singleton into the shared database field.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.AppDatabaseHelper;
import com.zalrebex.zangi.core.util.Logger;

public class SettingsStore {

    public final String[] columns = {"key", "value"};
    private static final String TAG = SettingsStore.class.getSimpleName();
    private SQLiteDatabase database;
    private Context context;

    public SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * Returns null if the key is missing, the stored value is null, or the query fails; if several
     * rows share the key, the last one read wins.
     */
    public String getValue(String key) {
        Cursor cursor = null;
        String value = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String selection = "key=?";
            if (database != null) {
                cursor = database.query("settings", columns, selection, new String[]{key}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int columnIndex = cursor.getColumnIndex("value");
                        value = cursor.getString(columnIndex);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Unlike the other methods, this one catches nothing, so failures reach the caller. The count
     * of changed rows is not returned, so an absent key goes unnoticed.
     */
    public void updateValue(String key, String value) {
        Logger.debug(TAG, "!!!!!update Setting key=" + key + " value" + value);
        database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("value", value);
        database.update("settings", contentValues, "key=?", new String[]{key});
    }

    /**
     * Exceptions are logged and swallowed. Whether inserting a key that already exists adds a
     * duplicate row or fails depends on the table's constraints, which this class does not define.
     */
    public void insertValue(String key, String value) {
        Logger.debug(TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", key);
            contentValues.put("value", value);
            database.insert("settings", null, contentValues);
        } catch (Exception exception) {
            Logger.error(TAG, "!!!!!Can't insert settings");
            Logger.error(TAG, exception.getMessage());
        }
    }
}
