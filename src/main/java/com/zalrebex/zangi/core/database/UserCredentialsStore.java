/*
 * Reads and writes account credentials in the users table of the database from
 * AccountDatabaseHelper. Every public method is synchronized on the instance, opens the database,
 * runs one query, insert or update, and then closes the database, so no handle is kept between
 * calls. Credentials are looked up and updated by user_id.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.AccountDatabaseHelper;
import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.util.Logger;

public class UserCredentialsStore {

    private SQLiteDatabase db;
    private Context context;
    private static final String TAG = UserCredentialsStore.class.getSimpleName();
    /**
     * id and user_country are selected, but cursorToCredentials copies only user_id, user_password
     * and is_generated_password.
     */
    public static final String[] columns = {"id", "user_id", "user_password", "is_generated_password", "user_country"};

    public UserCredentialsStore(Context context) {
        this.context = context;
    }

    private synchronized AccountSettings cursorToCredentials(Cursor cursor) {
        AccountSettings result = new AccountSettings();
        int userIdIndex = cursor.getColumnIndex("user_id");
        int passwordIndex = cursor.getColumnIndex("user_password");
        int generatedPasswordIndex = cursor.getColumnIndex("is_generated_password");
        result.setUserId(cursor.getString(userIdIndex));
        result.setPassword(cursor.getString(passwordIndex));
        result.setGeneratedPassword(cursor.getInt(generatedPasswordIndex));
        return result;
    }

    private synchronized ContentValues credentialsToValues(AccountSettings credentials) {
        ContentValues result = new ContentValues();
        result.put("user_id", credentials.getUserId());
        result.put("user_password", credentials.getPassword());
        result.put("is_generated_password", credentials.getGeneratedPassword());
        // user_country is never taken from credentials; each insert or update stores this same
        // fixed value.
        result.put("user_country", "");
        return result;
    }

    /**
     * Returns the first row with this user_id, or null when none matches or the query throws.
     */
    public synchronized AccountSettings findCredentials(String id) {
        AccountSettings result = null;
        Cursor cursor = null;
        try {
            db = AccountDatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) return null;
            cursor = db.query("users",
                    columns, "user_id=?", new String[]{String.valueOf(id)},
                    null, null, null);
            if (cursor == null) return null;
            if (cursor.moveToFirst()) {
                result = cursorToCredentials(cursor);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            result = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // The database is closed after each lookup, so the next call opens it again.
        db.close();
        return result;
    }

    /**
     * Inserts a new row on each call.
     */
    public synchronized void saveCredentials(AccountSettings credentials) {
        try {
            db = AccountDatabaseHelper.getInstance(context)
                    .getWritableDatabase();
            ContentValues values = credentialsToValues(credentials);
            db.insert("users", null, values);
            db.close();
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Overwrites user_password, is_generated_password and user_country on rows whose user_id
     * matches; user_id is rewritten with the same value.
     */
    public synchronized void updateCredentials(AccountSettings credentials) {
        try {
            db = AccountDatabaseHelper.getInstance(context)
                    .getWritableDatabase();
            ContentValues values = credentialsToValues(credentials);
            db.update("users", values, "user_id=?",
                    new String[]{String.valueOf(credentials.getUserId())});
            db.close();
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }
}
