/*
 * Maps rows of the blocked_numbers table in the app database to ZangiBlockNumber objects and back.
 * It offers lookup by id, a full listing, insert, delete by id and a full wipe. Each public method
 * gets the database from the AppDatabaseHelper singleton and stores it in the shared database
 * field, so no open or setup call is needed first. readBlockedNumber serves both the single lookup
 * and fillList, and writes build their ContentValues through toContentValues. Write methods log
 * and swallow exceptions, while the two read methods let failures reach the caller.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.AppDatabaseHelper;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BlockedNumberStore {
    /**
     * Projection used by both queries; readBlockedNumber looks each column up by name, so the
     * order here does not affect it.
     */
    public final String[] columns = {"id",
            "ext_field",
            "number"};
    private static final String TAG = BlockedNumberStore.class
            .getSimpleName();
    private SQLiteDatabase database;
    private Context context;

    public BlockedNumberStore(Context context) {
        this.context = context;
    }

    /**
     * Reads the row the cursor currently points at; the caller must position the cursor first, and
     * this method neither moves nor closes it.
     */
    private ZangiBlockNumber readBlockedNumber(Cursor cursor) {
        ZangiBlockNumber zangiblocknumber = new ZangiBlockNumber();
        int idIndex = cursor.getColumnIndex("id");
        int extFieldIndex = cursor.getColumnIndex("ext_field");
        int numberIndex = cursor.getColumnIndex("number");
        zangiblocknumber.setId(cursor.getLong(idIndex));
        zangiblocknumber.setBlockedExField(cursor.getString(extFieldIndex));
        zangiblocknumber.setBlockedNumber(cursor.getString(numberIndex));
        return zangiblocknumber;
    }

    /**
     * Appends every row to the given list in cursor order and closes the cursor, even when it is
     * empty, so the cursor must not be used afterwards; the same list instance is returned.
     */
    private List<ZangiBlockNumber> fillList(List<ZangiBlockNumber> blociList,
                                            Cursor cursor) {
        if (cursor.moveToFirst()) {
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                blociList.add(readBlockedNumber(cursor));
            }
        }
        cursor.close();
        return blociList;
    }

    /**
     * The id is copied in along with number and ext_field, so the row key is whatever id the
     * object carries.
     */
    private ContentValues toContentValues(ZangiBlockNumber zangiblocknumber) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("id", zangiblocknumber.getId());
        contentvalues.put("number",
                zangiblocknumber.getBlockedNumber());
        contentvalues.put("ext_field",
                zangiblocknumber.getBlockedExField());
        return contentvalues;
    }

    /**
     * Returns null without touching the database for a null id or for "VauxTalk" in any letter
     * case; otherwise returns the first row whose id matches, or null when none does.
     */
    public ZangiBlockNumber findById(String s) {
        ZangiBlockNumber zangiblocknumber = null;
        if (s == null || s.equalsIgnoreCase("VauxTalk")) {
            return zangiblocknumber;
        }
        String s1 = "(id = ?)";
        database = AppDatabaseHelper.getInstance(context)
                .getReadableDatabase();
        Cursor cursor = database.query("blocked_numbers", columns,
                s1, new String[]{s}, null, null, null);
        if (cursor.moveToFirst()) {
            zangiblocknumber = readBlockedNumber(cursor);
        }
        cursor.close();
        return zangiblocknumber;
    }

    /**
     * No ORDER BY is given, so rows come in whatever order SQLite yields; an empty table gives an
     * empty list, not null.
     */
    public List<ZangiBlockNumber> getAllBlockedNumbers() {
        ArrayList<ZangiBlockNumber> array = new ArrayList<>();
        database = AppDatabaseHelper.getInstance(context)
                .getReadableDatabase();
        Cursor cursor = database.query("blocked_numbers", columns,
                null, null, null, null, null);
        return fillList(array, cursor);
    }

    /**
     * Exceptions are logged and swallowed, so the caller cannot tell from this method whether the
     * row was stored.
     */
    public void saveBlockedNumber(ZangiBlockNumber zangiblocknumber) {
        try {
            database = AppDatabaseHelper.getInstance(context)
                    .getWritableDatabase();
            ContentValues contentvalues = toContentValues(zangiblocknumber);
            database.insert("blocked_numbers", null, contentvalues);
        } catch (Exception exception) {
            Logger.error(TAG, exception.getMessage());
        }
    }

    /**
     * A delete with no where clause removes every row in one statement; errors are logged, not
     * thrown.
     */
    public void clearAll() {
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                database.delete("blocked_numbers", null, null);
            }
        } catch (Exception exception) {
            Logger.error(TAG, exception.getMessage());
        }
    }

    /**
     * Deletes by id, the number's long form that blocking stores, so "+123" and "123" blocked
     * under the same country code are the same row.
     */
    public void deleteByNumber(String number) {
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                // The number is bound as a parameter and matched against the id column, not the
                // number column.
                database.delete("blocked_numbers", "id = ?", new String[]{number});
                Logger.error(TAG, "!!!!!Delete Recent" + number);
            }
        } catch (Exception exception) {
            Logger.error(TAG, exception.getMessage());
        }
    }

}
