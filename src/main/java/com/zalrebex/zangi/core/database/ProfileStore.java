/*
 * Stores contact profiles in the user_profile table, keyed by a phone number held in the id
 * column. Each public method fetches a database from AppDatabaseHelper into the db field, maps
 * rows through cursorToProfile or profileToValues, and logs rather than throws on failure. Reads
 * return null both on error and when nothing matches, so callers must check for null instead of an
 * empty collection. saveProfile inserts a new row, while updateProfile changes an existing one by
 * id.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.AppDatabaseHelper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProfileStore {

    private SQLiteDatabase db;
    private Context context;
    private final String sortOrder = "id ASC";
    private final String TAG = ProfileStore.class.getSimpleName();
  
    /**
     * Selected columns; cursorToProfile looks each one up by name.
     */
    public final String[] profileColumns = {"id", "first_name",
            "last_name", "photo_hash", "profile_state", "cont_extid"};

    public ProfileStore(Context context) {
        this.context = context;
    }

    /**
     * The id column becomes the profile's number as a string, the reverse of profileToValues,
     * which stores it as a long.
     */
    private Profile cursorToProfile(Cursor cursor) {
        Profile result = new Profile();
        int idIndex = cursor.getColumnIndex("id");
        int firstNameIndex = cursor.getColumnIndex("first_name");
        int lastNameIndex = cursor.getColumnIndex("last_name");
        int photoHashIndex = cursor.getColumnIndex("photo_hash");
        int stateIndex = cursor.getColumnIndex("profile_state");
        int contExtIdIndex = cursor.getColumnIndex("cont_extid");

        result.setNumber(cursor.getString(idIndex));
        result.setFirstName(cursor.getString(firstNameIndex));
        result.setLastName(cursor.getString(lastNameIndex));
        result.setImg(cursor.getString(photoHashIndex));
        result.setState(cursor.getInt(stateIndex));
        result.setContExtId(cursor.getLong(contExtIdIndex));
        return result;
    }

    /**
     * Returns null, not an empty list, when the cursor has no rows.
     */
    private List<Profile> readProfiles(Cursor cursor) {
        List<Profile> result = null;
        if (cursor.moveToFirst()) {
            result = new ArrayList<Profile>();
            while (!cursor.isAfterLast()) {
                result.add(cursorToProfile(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Keys the map by cont_extid in ascending order; two profiles with the same cont_extid keep
     * only the one read last.
     */
    private Map<Long, Profile> readProfileMap(Cursor cursor) {
        Map<Long, Profile> result = null;
        if (cursor.moveToFirst()) {
            result = new TreeMap<Long, Profile>();
            while (!cursor.isAfterLast()) {
                Profile profile = cursorToProfile(cursor);
                result.put(profile.getContExtId(), profile);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Long.valueOf throws NumberFormatException for a null or non-numeric number such as "12-34";
     * saveProfile then logs it and inserts nothing.
     */
    private ContentValues profileToValues(Profile profile, String number) {
        ContentValues result = new ContentValues();
        result.put("id", Long.valueOf(number));
        result.put("first_name", profile.getFirstName());
        result.put("last_name", profile.getLastName());
        result.put("photo_hash", profile.getImg());
        result.put("profile_state", profile.getState());
        result.put("cont_extid", profile.getContExtId());
        return result;
    }

    /**
     * Binds id as a query parameter; returns null when no row matches, when the database or cursor
     * is null, or when the query throws.
     */
    public Profile findProfile(String id) {
        Profile result = null;
        Cursor cursor = null;
        try {
            String where = "(id = ?)";
            db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return null;
            }
            cursor = db.query("user_profile", profileColumns, where, new String[]{String.valueOf(id)}, null,
                    null, null);
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                result = cursorToProfile(cursor);
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;

        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns null for an empty table as well as on failure; row order is whatever the query
     * yields, since none is passed.
     */
    public List<Profile> getAllProfiles() {
        List<Profile> result = null;
        try {
            db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return null;
            }
            Cursor cursor = db.query("user_profile", profileColumns,
                    null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            result = readProfiles(cursor);
        } catch (Exception ex) {
            Logger.error(TAG, "filed to get all profiles" + ex.getMessage());
        }
        return result;
    }

    /**
     * Inserts a new row under number; changing an existing profile goes through updateProfile.
     */
    public void saveProfile(Profile profile, String number) {
        try {
            db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = profileToValues(profile, number);
            db.insert("user_profile", null, values);
        } catch (Exception ex) {
            Logger.error(TAG, "PROF_ILE " + ex.getMessage());
        }
    }

    public Map<Long, Profile> findProfilesByName(String name) {

        Map<Long, Profile> result = null;
        try {

            db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            if (db == null) {
                return null;
            }
            // Prefix match: for name "Ann" the pattern "Ann%" matches first name "Anna", last name
            // "Annis" or the full name "Ann Lee", while "Ann L" can match only the joined full
            // name; if either name is NULL the joined string is NULL and only the single-name
            // tests apply. SQLite LIKE ignores ASCII case, and % or _ inside name act as
            // wildcards.
            String where = "(first_name|| ' ' ||last_name like ? "
                    + " or first_name like ? "
                    + " or last_name like ? "
                    + ")";
            String pattern = name + "%";
            Cursor cursor = db.query("user_profile", profileColumns,
                    where, new String[]{pattern, pattern, pattern}, null, null, null);
            if (cursor == null) {
                return null;
            }
            result = readProfileMap(cursor);
        } catch (Exception ex) {
            Logger.error(TAG, "filed to get all profiles by extId" + ex.getMessage());
        }
        return result;
    }

    /**
     * Writes every field except id, matching the row by id; no row changes when that id is not
     * stored.
     */
    public void updateProfile(Profile profile, String id) {
        try {
            db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("first_name", profile.getFirstName());
            values.put("last_name", profile.getLastName());
            values.put("photo_hash", profile.getImg());
            values.put("profile_state", profile.getState());
            values.put("cont_extid", profile.getContExtId());

            db.update("user_profile", values, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception ex) {
            Logger.error(TAG, "PROF_ILE " + ex.getMessage());
        }
    }
}
