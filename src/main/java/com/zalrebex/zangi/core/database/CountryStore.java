/*
 * Reads country records from the countries table of the account database and turns each row into a
 * Country through readCountry. Every public method is synchronized: it opens the database from the
 * AccountDatabaseHelper singleton into the shared database field, runs its query, and closes that
 * database before returning. Within one instance, the lock keeps one call from closing the handle
 * while another is still using it. findByColumn relies on its caller having set the field, so it
 * may only be called from inside such a method. Lists are filled through fillList, which closes
 * the cursor.
 */
package com.zalrebex.zangi.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.AccountDatabaseHelper;
import com.zalrebex.zangi.core.model.country.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryStore {
    /**
     * readCountry reads by position, so the order id, iso, title, code here must match the indexes
     * it uses.
     */
    public static final String[] columns = {"id", "iso", "title", "code"};
    private static final String TAG = CountryStore.class.getSimpleName();
    private SQLiteDatabase database;
    private Context context;

    public CountryStore(Context context1) {
        context = context1;
    }

    /**
     * Positions 0 to 3 follow the columns array; searchByName's "select c.*" relies on the table's
     * own column order matching it.
     */
    private Country readCountry(Cursor cursor) {
        Country country = new Country();
        country.setId(cursor.getInt(0));
        country.setIso(cursor.getString(1));
        country.setTitle(cursor.getString(2));
        country.setCode(cursor.getInt(3));
        return country;
    }

    /**
     * Builds the selection "column=?" from the first argument and binds the second as its value.
     * For example, ("iso", "us") runs iso=? with "us" and returns the first match, or null.
     */
    private Country findByColumn(String s, String s1) {
        Country country = null;
        Cursor cursor = database.query("countries", columns, (new StringBuilder()).append(s).append("=?").toString(), new String[]{s1}, null, null, null);
        if (cursor.moveToFirst()) {
            country = readCountry(cursor);
        }
        cursor.close();
        return country;
    }

    /**
     * Appends all rows in cursor order, closes the cursor and returns the list it was given.
     */
    private List<Country> fillList(List<Country> nullList, Cursor cursor) {
        if (cursor.moveToFirst()) {
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                nullList.add(readCountry(cursor));
            }
        }
        cursor.close();
        return nullList;
    }

    public synchronized Country findByIso(String s) {
        Country country;
        database = AccountDatabaseHelper.getInstance(context).getReadableDatabase();
        country = findByColumn("iso", s);
        database.close();
        return country;
    }

    public synchronized List<Country> getAllCountries() {
        List<Country> nullList = new ArrayList<Country>();
        database = AccountDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query("countries", columns, null, null, null, null, "title ASC");
        nullList = fillList(nullList, cursor);
        database.close();
        return nullList;
    }

    /**
     * The int code is concatenated into the selection, so 44 gives "code=44". Several countries
     * can share one code, which is why a list is returned.
     */
    public synchronized List<Country> findByCode(int i) {
        List<Country> nullList = new ArrayList<Country>();
        database = AccountDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query("countries", columns, (new StringBuilder()).append("code=").append(i).toString(), null, null, null, null);
        nullList = fillList(nullList, cursor);
        database.close();
        return nullList;
    }

    /**
     * Exact title match through findByColumn; returns null when no title matches.
     */
    @Deprecated
    public synchronized Country findByTitle(String s) {
        database = AccountDatabaseHelper.getInstance(context).getReadableDatabase();
        s.replaceAll("'", "''");
        Country country = findByColumn("title", s);
        database.close();
        return country;
    }

    /**
     * Prefix search over title or code. A trailing % is appended, so "Ge" matches titles starting
     * with "Ge", and the same pattern is bound twice, once for each side of the OR.
     */
    public synchronized List<Country> searchByName(String column) {
        List<Country> nullList = new ArrayList<Country>();
        database = AccountDatabaseHelper.getInstance(context).getReadableDatabase();
        String s1 = "";
        // When the input holds LIKE wildcards, ! is doubled first and then % and _ are prefixed
        // with !, so "50%" becomes "50!%" and matches a literal "50%" prefix. The order matters:
        // escaping ! last would double the escapes just added.
        if (column.contains("%") || column.contains("_")) {
            // escape LIKE wildcards with '!'
            s1 = (new StringBuilder()).append(" like ? ").append(" escape '!' ").toString();
            column = column.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
        } else {
            s1 = " like ? ";
        }
        column = (new StringBuilder()).append(column).append("%").toString();
        // Because c.code is also compared with LIKE, a typed digit matches codes by prefix; for
        // example, "4" matches 44 and 49.
        String s2 = (new StringBuilder()).append("select c.* from countries c ").append(" where (c.title").append(s1).append(" OR c.code").append(s1).append(") ORDER BY c.title ASC ;").toString();
        Cursor cursor = database.rawQuery(s2, new String[]{column, column});
        nullList = fillList(nullList, cursor);
        database.close();
        return nullList;
    }

}
