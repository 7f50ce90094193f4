/*
 * Opens one shared SQLite database file, creates its users and countries tables when the file is
 * first created, and fills countries by parsing a bundled CSV asset line by line.
 */
package com.zalrebex.zangi.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The device-wide account database (not per user): stored credentials (users) and the country
 * list (countries), which is filled on creation from the asset countries.csv (iso,name,code).
 * The stores close the database after each use; it reopens on the next get*Database call.
 */
public class AccountDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = AccountDatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "account.db";
    private static final int DATABASE_VERSION = 1;
    private static final String COUNTRIES_ASSET = "countries.csv";
    private static AccountDatabaseHelper instance;
    private final Context context;

    private AccountDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized AccountDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context when there is one, so the shared helper doesn't hold
            // on to the caller's context.
            instance = new AccountDatabaseHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_password TEXT, is_generated_password INTEGER, user_country TEXT)");
        // countries.id is assigned by loadCountries, not by SQLite.
        db.execSQL("CREATE TABLE countries (id INTEGER, iso TEXT, title TEXT, code INTEGER)");
        loadCountries(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void loadCountries(SQLiteDatabase db) {
        // One compiled insert is reused for every line and is closed in the finally below whatever
        // happens.
        SQLiteStatement insert = db.compileStatement("INSERT INTO countries (id, iso, title, code) VALUES (?, ?, ?, ?)");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(COUNTRIES_ASSET), "UTF-8"));
            try {
                reader.readLine(); // header
                String line;
                int id = 0;
                while ((line = reader.readLine()) != null) {
                    // The first comma ends the iso code and the last comma starts the dialling
                    // code, so commas inside the name survive: AB,"Name, Other",7 gives iso AB,
                    // title Name, Other and code 7.
                    int first = line.indexOf(','), last = line.lastIndexOf(',');
                    // Lines with fewer than two commas are skipped and don't use up an id.
                    if (first < 0 || last <= first) {
                        continue;
                    }
                    // Ids count up from 1 over accepted lines only.
                    insert.bindLong(1, ++id);
                    insert.bindString(2, line.substring(0, first));
                    insert.bindString(3, line.substring(first + 1, last).replace("\"", ""));
                    insert.bindLong(4, Long.parseLong(line.substring(last + 1).trim()));
                    insert.executeInsert();
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // A missing or unreadable asset is only logged; rows inserted before the error stay,
            // and the tables exist either way.
            Logger.error(TAG, "Can't load " + COUNTRIES_ASSET + ": " + e.getMessage(), e);
        } finally {
            insert.close();
        }
    }
}
