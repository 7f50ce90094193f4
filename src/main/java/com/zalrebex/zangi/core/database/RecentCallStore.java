/*
 * Stores and reads call history in the recents table of the app database. readRecentCall converts
 * rows to RecentCall objects, and saveRecentCall writes them field by field. Each method takes the
 * database from the AppDatabaseHelper singleton into the shared database field; the two listings
 * and the insert are synchronized, the lookup and deletes are not. Failures are logged and
 * swallowed, so reads return null or the list built so far, and writes report nothing to the
 * caller. Both listings look back a fixed 2629746000 ms from the current time and return the
 * newest calls first.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.AppDatabaseHelper;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RecentCallStore {
    /**
     * Projection shared by all queries; readRecentCall looks each column up by name.
     */
    public final String[] columns = {"id",
            "startTime", "endTime",
            "status", "number",
            "e164number", "call_traffic"};
    private static final String TAG = RecentCallStore.class
            .getSimpleName();
    private SQLiteDatabase database;
    private Context context;

    public RecentCallStore(Context c) {
        context = c;
    }

    /**
     * Status is stored as an int code and turned back into a type through RecentCallType.fromCode.
     */
    private RecentCall readRecentCall(Cursor cursor) {
        RecentCall recentCall = new RecentCall();
        int idIndex = cursor.getColumnIndex("id");
        int statusIndex = cursor.getColumnIndex("status");
        int startTimeIndex = cursor.getColumnIndex("startTime");
        int endTimeIndex = cursor.getColumnIndex("endTime");
        int numberIndex = cursor.getColumnIndex("number");
        int e164NumberIndex = cursor.getColumnIndex("e164number");
        int callTrafficIndex = cursor.getColumnIndex("call_traffic");
        recentCall.setId(cursor.getLong(idIndex));
        recentCall.setType(RecentCallType.fromCode(cursor.getInt(statusIndex)));
        recentCall.setTime(cursor.getLong(startTimeIndex));
        recentCall.setEndTime(cursor.getLong(endTimeIndex));
        recentCall.setNumber(cursor.getString(numberIndex));
        recentCall.setE164Number(cursor.getString(e164NumberIndex));
        recentCall.setCallTraffic(cursor.getInt(callTrafficIndex));
        return recentCall;
    }

    /**
     * Adds a leading + when it is missing, so "123" and "+123" look up the same stored value; a
     * null number throws before the try block.
     */
    public RecentCall findByE164Number(String number) {
        if (!number.startsWith("+"))
            number = (new StringBuilder()).append("+").append(number).toString();
        RecentCall recentCall = null;
        Cursor cursor = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String s1 = "e164number=?";
            if (database != null) {
                cursor = database.query("recents", columns, s1, new String[]{number}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // When several rows share the number, each pass overwrites the result, so the
                    // last row the cursor yields wins; with no ORDER BY, that follows SQLite's row
                    // order.
                    do {
                        recentCall = readRecentCall(cursor);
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
        return recentCall;
    }

    public synchronized List<RecentCall> getRecentCalls() {
        Cursor cursor = null;
        List<RecentCall> arraylist = new ArrayList<RecentCall>();
        try {
            database = AppDatabaseHelper.getInstance(context)
                    .getReadableDatabase();
            if (database != null) {
                // calls from the last average month (in milliseconds)
                String s1 = (new StringBuilder()).append("startTime").append(" >= ").append(System.currentTimeMillis() - 2629746000L).toString();
                cursor = database.query("recents", columns, s1, null, null, null, "startTime DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        arraylist.add(readRecentCall(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return arraylist;
    }

    /**
     * A null call is ignored and nothing is written.
     */
    public synchronized void saveRecentCall(RecentCall recentCall) {
        if (recentCall != null) {
            try {
                database = AppDatabaseHelper.getInstance(this.context).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("status", recentCall.getType().getCode());
                values.put("startTime", recentCall.getTime());
                values.put("endTime", recentCall.getEndTime());
                values.put("number", recentCall.getNumber());
                // A null or empty E164 number falls back to the raw number, so the row still has a
                // value in the column that lookups and deletes match on.
                values.put("e164number", (recentCall.getE164Number() == null || "".equals(recentCall.getE164Number())) ? recentCall.getNumber() : recentCall.getE164Number());
                values.put("call_traffic", recentCall.getCallTraffic());
                this.database.insert("recents", null, values);
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            }
        }
    }


    public synchronized List<RecentCall> getMissedCalls() {
        Cursor cursor = null;
        List<RecentCall> arraylist = new ArrayList<RecentCall>();
        try {
            database = AppDatabaseHelper.getInstance(this.context).getReadableDatabase();
            if (database != null) {
                long time = System.currentTimeMillis() - 2629746000L;
                // Uses the same cutoff as getRecentCalls, narrowed to the MISSED status code; both
                // values are concatenated into the clause rather than bound.
                String whereClause = "(" + "status" + " = " + RecentCallType.MISSED.getCode() + " AND " + "startTime" + " >= " + time + ")";
                cursor = database.query("recents", columns, whereClause, null, null, null, "startTime DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        arraylist.add(readRecentCall(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            // The cursor is closed only if it exists and is still open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return arraylist;
    }

    /**
     * Unlike findByE164Number, the argument is used as given with no + added, so callers must pass
     * the form that is stored.
     */
    public void deleteByE164Number(String number) {
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                database.delete("recents", "e164number = ?", new String[]{number});
                Logger.error(TAG, "!!!!!Delete Recent" + number);
            }
        } catch (Exception exception) {
            Logger.error(TAG, exception.getMessage());
        }
    }


    /**
     * Deletes every call regardless of age, including those outside the listing window.
     */
    public void clearAll() {
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                database.delete("recents", null, null);
            }
        } catch (Exception exception) {
            Logger.error(TAG, exception.getMessage());
        }
    }


}
