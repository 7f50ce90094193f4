/*
 * Opens the app's SQLite database through one shared helper, naming the file after a configured
 * identity string and moving an older fixed-name file into place before the first open.
 * SQLiteOpenHelper calls onCreate on a fresh install to build the full version-20 schema, or
 * onUpgrade with the stored version to run each migration step above it in ascending order.
 * Migration steps alter tables, rewrite old rows, seed the settings table from the config service
 * and reset flags or cached data held outside the database. close drops the shared instance so the
 * next getInstance builds a new helper.
 */
package com.zalrebex.zangi.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeMap;

/**
 * getInstance reuses one instance held in a static field, while the public constructor makes an
 * independent helper on each call.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = AppDatabaseHelper.class.getSimpleName();
    private boolean opened = false;
    private static AppDatabaseHelper instance;

    /**
     * The file name is the config string under the identity display name key plus ".db", with the
     * default name as fallback; schema version 20 must be raised together with a new onUpgrade
     * block whenever the schema changes.
     */
    public AppDatabaseHelper(Context context) {
        super(context, ServiceEngine.getInstance().getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "zangi") + ".db",
                null, 20);
    }

    public static AppDatabaseHelper getInstance(Context context){
        if (instance == null) {
            // Resolved with the same key and fallback as the constructor, so this path is the file
            // the helper will open.
            File newDbFile = context.getDatabasePath(ServiceEngine.getInstance().getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "zangi") + ".db");
            File oldDbFile = context.getDatabasePath("zangi.db");
            // When the configured name equals the default, both File objects point at the same
            // path, so the inner check sees it existing and nothing is renamed; otherwise the old
            // file is moved only if no file with the new name exists yet, so an existing database
            // is never overwritten.
            if(oldDbFile.exists()) {
                Logger.d(TAG, "!!!!!App.db exist " + oldDbFile.exists());
                if(!newDbFile.exists()) {
                    Logger.log(TAG, "!!!!!newDbFile.getName " + newDbFile.getName());
                    Logger.d(TAG, "!!!!!App.db exist " + newDbFile.exists());
                    oldDbFile.renameTo(newDbFile);
                }
            }
            if (!ServiceEngine.getInstance().getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "zangi").equals("zangi")) {
                instance = new AppDatabaseHelper(context);
            } else {
                instance = new AppDatabaseHelper(context);
            }
        }
        return instance;
    }

    /**
     * Bucket rows are linked to bucket_images and bucket_box through bucket_id, and box_images
     * links a box to an image with its grid position; there are no foreign key constraints, so
     * these links hold only as long as the writing code keeps them. Shared by onCreate and the
     * version-12 upgrade, so both paths get the same tables.
     */
    private void createBucketTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "bucket" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, key INT , title TEXT, path TEXT, downloaded INT , fake INT, show INT, sort_id INT );");
        db.execSQL("CREATE TABLE " + "bucket_images" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, title TEXT, path TEXT );");
        db.execSQL("CREATE TABLE " + "bucket_box" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, row_count INT, column_count INT );");
        db.execSQL("CREATE TABLE " + "box_images" + " (box_id INT, image_id INT, x_count INT, y_count INT, x_position INT, y_position INT, file_path TEXT );");
    }

    /**
     * Shared by onCreate and the version-15 upgrade.
     */
    private void createBlockedNumbersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "blocked_numbers" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, ext_field TEXT );");
    }

    /**
     * The id is a plain integer primary key without AUTOINCREMENT; shared by onCreate and the
     * version-18 upgrade.
     */
    private void createUserProfileTable2(SQLiteDatabase db) {
        Logger.log(TAG, "PROF_ILE createUserProfileTable()");
        db.execSQL("CREATE TABLE user_profile ("
                + "id INTEGER PRIMARY KEY , "
                + "first_name TEXT, "
                + "last_name TEXT, "
                + "photo_hash TEXT, "
                + "profile_state INT, "
                + "cont_extid INT "
                + ");");
    }

    /**
     * A null where clause updates every row, so messages stored before the seen columns existed
     * get 1 instead of NULL. Failures are only logged, and the upgrade continues.
     */
    public void updateConversationsForSeen(SQLiteDatabase db) {
        Logger.log(TAG, "!!!!!Update conversation table for seen functionality");
        try {
            ContentValues values = new ContentValues();
            values.put("seen", 1);
            values.put("seenDelivered", 1);
            db.update("conversations", values, null, null);
        } catch (Exception e) {
            Logger.log(TAG, "!!!!!Can't update conversation");
            Logger.log(TAG, e.getMessage());
        }
    }

    /**
     * Uses a plain insert and settings.key is the primary key, so a key already present keeps its
     * old value: SQLiteDatabase.insert reports the conflict by returning -1, not by throwing. To
     * overwrite, use INSERT OR REPLACE as onUpgrade does in places.
     */
    public void insertSetting(String key, String val, SQLiteDatabase db) {
        Logger.log(TAG, "!!!!!Insert setting key=" + key + " value" + val);
        try {
            ContentValues settingsVal = new ContentValues();
            settingsVal.put("key", key);
            settingsVal.put("value", val);
            db.insert("settings", null, settingsVal);
        } catch (Exception e) {
            Logger.log(TAG, "!!!!!Can't insert settings");
            Logger.log(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites conversations.info from each old sticker name to its numeric id string.
     */
    public void updateOldStickerValues(SQLiteDatabase db) {
        Logger.log(TAG, "!!!!!Update old stickers to new numeric values");
        TreeMap<String, String> stickerKeyMap = new TreeMap<String, String>();
        //1000_1000
        stickerKeyMap.put("yes", "1000_1000");
        //1000_1001
        stickerKeyMap.put("zangi", "1000_1001");
        //1000_1002
        stickerKeyMap.put("no", "1000_1002");
        //1000_1003
        stickerKeyMap.put("cactoos", "1000_1003");
        //1000_1004
        stickerKeyMap.put("ok", "1000_1004");
        //1000_1005
        stickerKeyMap.put("wow", "1000_1005");
        //1000_1008
        stickerKeyMap.put("worm_apple", "1000_1008");
        //1000_1009
        stickerKeyMap.put("hearts", "1000_1009");
        //1000_1010
        stickerKeyMap.put("of", "1000_1010");
        //1000_1011
        stickerKeyMap.put("callme", "1000_1011");
        //1000_1012
        stickerKeyMap.put("hello", "1000_1012");
        //1000_1013
        stickerKeyMap.put("thanku", "1000_1013");
        //1000_1014
        stickerKeyMap.put("bye", "1000_1014");
        //1000_1015
        stickerKeyMap.put("wtf", "1000_1015");
        //1000_1016
        stickerKeyMap.put("flower_stik", "1000_1016");
        //1000_1017
        stickerKeyMap.put("iceman", "1000_1017");
        //1000_1018
        stickerKeyMap.put("great", "1000_1018");
        //1000_1019
        stickerKeyMap.put("sheep", "1000_1019");
        //1000_1023
        stickerKeyMap.put("cat", "1000_1023");
        //1000_1024
        stickerKeyMap.put("scul", "1000_1024");
        //1000_1026
        stickerKeyMap.put("box", "1000_1026");
        //1000_1027
        stickerKeyMap.put("beer", "1000_1027");
        //1000_1028
        stickerKeyMap.put("cup", "1000_1028");
        //1000_1029
        stickerKeyMap.put("clock", "1000_1029");
        //1000_1030
        stickerKeyMap.put("hahaha", "1000_1030");
        //1000_1033
        stickerKeyMap.put("crash", "1000_1033");
        //1000_1034
        stickerKeyMap.put("lips", "1000_1034");


        // TreeMap keys come out in alphabetical order; order has no effect because each update
        // matches one exact old name and no new value equals an old name.
        NavigableSet<String> setOfKeys = stickerKeyMap.navigableKeySet();
        Iterator iterator = setOfKeys.iterator();
        String key = "";
        while (iterator.hasNext()) {
            // Each key has its own try, so one failed update does not stop the remaining keys; the
            // failing key is logged.
            try {
                key = (String) iterator.next();
                String newVal = stickerKeyMap.get(key);
                // Matches only rows whose info equals the name exactly, for example info 'hello'
                // becomes '1000_1012'; rows holding anything else, including ids already
                // converted, are untouched.
                String selection = "info" + "=" + "'" + key + "'";
                ContentValues conversationsVal = new ContentValues();
                conversationsVal.put("info", newVal);
                db.update("conversations", conversationsVal, selection, null);
            } catch (Exception e) {
                Logger.log(TAG, "!!!!!Can't update conversation func_updateOldStickerValues");
                Logger.log(TAG, key);
            }
        }
    }

    /**
     * Clears the static instance after closing, so a later getInstance builds a fresh helper
     * instead of returning this closed one.
     */
    @Override
    public synchronized void close() {
        super.close();
        instance = null;
    }

    /**
     * Runs only when no database file exists and builds the latest schema directly, so every
     * column added in onUpgrade must also appear here. Settings starts empty, without the rows the
     * version-7 upgrade seeds.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);");

        // UNIQUE (msgId) makes a second insert with the same msgId fail unless the caller picks a
        // conflict strategy.
        db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo"
                + " TEXT,message TEXT,extra TEXT,info"
                + " TEXT,type INT,file_size INT,file_duration INT,"
                + "isUnread INT,status INT,isIncoming INT,"
                + "isGroup INT,isDelivered INT,seen INT,"
                + "seenDelivered INT, "
                + "UNIQUE (msgId)"
                + " );");

        db.execSQL("CREATE TABLE group_chat (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, jid TEXT, type INT, status"
                + " INT, extra TEXT, lastmsg TEXT,"
                + " lastmsgdate INT,"
                + " UNIQUE (id)"
                + " );");

        db.execSQL("CREATE TABLE chat_settings (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " background TEXT, jid TEXT,"
                + " notification INT,"
                + " UNIQUE (id)"
                + " );");

        db.execSQL("CREATE TABLE chat_members (chatjid TEXT, memberrole" +
                " INT, memberjid TEXT"
                + " );");

        // call_traffic defaults to -1, the same default the version-20 upgrade uses, so new and
        // upgraded databases agree.
        db.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " status INT, startTime BIGINT, endTime BIGINT, e164number TEXT,"
                + " number TEXT, call_traffic INT DEFAULT -1);");

        db.execSQL("CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " display_number TEXT, e164number TEXT, label TEXT,"
                + " contact_id INT, is_zangi INT, is_favorite INT);");

        // contacts has no primary key; lookups by extId go through the index created next, whose
        // name matches the version-6 upgrade.
        db.execSQL("CREATE TABLE contacts (id INT, extId INT, name"
                + " TEXT, firstName TEXT, lastName TEXT, name_prefix TEXT,"
                + " name_suffix TEXT, name_middle TEXT, modifyDate INT ,"
                + "status INT, contact_pp_uri TEXT, zangi INT,"
                + " version INT);");

        db.execSQL("CREATE INDEX indexextId ON contacts(extId);");

        createBucketTables(db);
        createBlockedNumbersTable(db);
        createUserProfileTable2(db);


        Logger.d(TAG, "Tables created");
    }

    /**
     * Every block tests oldVersion < N, so upgrading from version v runs every block above v in
     * order; from 10, blocks 11 through 20 run. SQLiteOpenHelper runs this in a transaction, but
     * config-service and file changes are outside it and are not undone if a later statement
     * fails.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d(TAG, "Upgrade sqlite to newVersion=" + newVersion);
        // Adds the name-part columns and resets the sync-done flag in the config service.
        if (oldVersion < 4) {
            ServiceEngine.getInstance().getConfigService().putBoolean(AppConstants.syncDoneKey, false, true);
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_prefix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_suffix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_middle TEXT");
            Logger.d(TAG, "Upgrade sqlite to version 4");
        }
        if (oldVersion < 5) {
            ServiceEngine.getInstance().getConfigService().putBoolean(AppConstants.syncDoneKey, false, true);
            Logger.d(TAG, "Upgrade sqlite to version 5");
        }
        if (oldVersion < 6) {
            db.execSQL("CREATE INDEX indexextId ON contacts(extId);");
            Logger.d(TAG, "Upgrade sqlite to version 6");
        }
        // Renames the custom background to the display name plus ".jpg"; with no display name
        // configured the fallback is "customBackground", so the target equals the source.
        if (oldVersion < 7) {
            String currentDefBackKey = "DEFAULT_BACKGROUND_PATH";
            String custBackground = StorageManager.BACKGROUNDS_DIR + "customBackground.jpg";
            File file = new File(custBackground);
            if (file.exists()) {
                String currentUserName = ServiceEngine.getInstance().getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "customBackground") + ".jpg";
                file.renameTo(new File(StorageManager.BACKGROUNDS_DIR + currentUserName));
            }
            // Copies the default background and display flags from the config service into
            // settings; booleans are stored as the strings "true" or "false", and INSERT OR
            // REPLACE overwrites any row already present for these keys.
            String defBackgroundPath = ServiceEngine.getInstance().getConfigService().getString(currentDefBackKey, "a007.jpg");
            db.execSQL("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", new Object[]{currentDefBackKey, defBackgroundPath});
            db.execSQL("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", new Object[]{"SHOW_ONLINE_STATUS", String.valueOf(ServiceEngine.getInstance().getConfigService().getBoolean("SHOW_ONLINE_STATUS", true))});

            insertSetting(AppConstants.switchToLeftKey, String.valueOf(ServiceEngine.getInstance().getConfigService().getBoolean(AppConstants.switchToLeftKey, false)), db);
            insertSetting(AppConstants.quickChatEnableKey, String.valueOf(ServiceEngine.getInstance().getConfigService().getBoolean(AppConstants.quickChatEnableKey, true)), db);
            insertSetting("SHOW_TYPING", String.valueOf(ServiceEngine.getInstance().getConfigService().getBoolean("SHOW_TYPING", true)), db);
            insertSetting("SHOW_ONLINE_STATUS", String.valueOf(ServiceEngine.getInstance().getConfigService().getBoolean("SHOW_ONLINE_STATUS", true)), db);

            // Sync counts as done if the config flag is already set or at least one contact is
            // stored.
            boolean syncDone = ServiceEngine.getInstance().getConfigService().getBoolean(AppConstants.syncDoneKey, false);
            if (!syncDone) {
                if (DatabaseUtils.queryNumEntries(db, "contacts") > 0) {
                    syncDone = true;
                } else {
                    syncDone = false;
                }
            }
            // For example, with the flag false and three stored contacts, "true" is written.
            insertSetting(AppConstants.syncDoneKey, String.valueOf(syncDone), db);
        }

        // Brings group_chat and chat_members up to the columns onCreate defines.
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE group_chat ADD COLUMN status INT");
            db.execSQL("ALTER TABLE group_chat ADD COLUMN extra TEXT");
            db.execSQL("ALTER TABLE group_chat ADD COLUMN lastmsg TEXT");
            db.execSQL("ALTER TABLE group_chat ADD COLUMN lastmsgdate INT");

            db.execSQL("ALTER TABLE chat_members ADD COLUMN memberrole INT");
        }
        // The columns start as NULL for existing rows; the update must follow the ALTERs, or it
        // fails on missing columns and is only logged.
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN seen INT");
            db.execSQL("ALTER TABLE conversations ADD COLUMN seenDelivered INT");
            updateConversationsForSeen(db);
        }
        // insertSetting does not overwrite, so when the version-7 block already stored the
        // sync-done key, the value from that block stays in settings.
        if (oldVersion < 12) {
            createBucketTables(db);
            //update old stickers
            updateOldStickerValues(db);
            insertSetting(AppConstants.syncDoneKey, String.valueOf(false), db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN zangi INT");
        }
        // Resets the sync-done flag in the config service and reloads account settings from it.
        if (oldVersion < 13) {
            ServiceEngine.getInstance().getConfigService().putBoolean(AppConstants.syncDoneKey, false, true);
            ServiceEngine.getInstance().getAccountService().loadSettings();
        }
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN file_duration INT");
        }
        if (oldVersion < 15) {
            createBlockedNumbersTable(db);
        }
        // Forces the default background back to a007.jpg, replacing any stored value, and clears
        // the stored host config by writing null.
        if (oldVersion < 16) {
            String currentDefBackKey = "DEFAULT_BACKGROUND_PATH";
            String defBackgroundPath = "a007.jpg";
            db.execSQL("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)", new Object[]{currentDefBackKey, defBackgroundPath});
            ServiceEngine.getInstance().getConfigService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        // Clears the same host config for installs already at version 16.
        if (oldVersion < 17) {
            ServiceEngine.getInstance().getConfigService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        Logger.log(TAG, "PROF_ILE oldVersion = " + oldVersion);
        // Adds the user profile table and the contact picture column, resets the sync-done flag
        // and sets the data service host to the screen-density folder name.
        if (oldVersion < 18) {
            Logger.log(TAG, "PROF_ILE createUserProfileTable()");
            createUserProfileTable2(db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN contact_pp_uri TEXT");
            ServiceEngine.getInstance().getConfigService().putBoolean(AppConstants.syncDoneKey, false, true);
            // Installs upgrading from below 18 download the density's backgrounds twice, here and in the
            // version 19 block.
            ServiceEngine.getInstance().getDataService().setHost(ImageUtils.getDensityFolderName());
        }
        // Removes the stored hash map entry from its preferences file; commit writes synchronously
        // before the upgrade continues.
        if (oldVersion < 19) {
            ServiceEngine.getInstance().getDataService().setHost(ImageUtils.getDensityFolderName());
            SharedPreferences hash = ZangiApplication.getContext().getSharedPreferences(AppConstants.hashMapFromPreferenceKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = hash.edit();
            editor.remove(AppConstants.hashMapInPreferenceKey).commit();
        }
        // DEFAULT -1 fills every existing recents row with -1, matching the onCreate schema.
        if(oldVersion < 20) {
            db.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1");
        }
    }
}
