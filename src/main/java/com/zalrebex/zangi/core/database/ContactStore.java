/*
 * Keeps phone contacts and their numbers in two SQLite tables, "contacts" and "numbers", which are
 * linked by numbers.contact_id = contacts.extId. Read methods turn cursor rows into ZangiContact,
 * ZangiNumber or ZangiFavoriteNumber objects, and reading a contact also loads its numbers. Write
 * methods reuse insertNumbers and replaceNumbers: insertContacts calls updateContact for rows that
 * already exist, and updateContact calls replaceNumbers, which calls insertNumbers. insertNumbers
 * also picks the most complete Profile, and its number is stored in contact_pp_uri. Every method
 * fetches the database from AppDatabaseHelper and stores it in the shared database field; the
 * write methods are synchronized and most read methods are not.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalrebex.zangi.core.db.AppDatabaseHelper;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class ContactStore extends BaseDao<ZangiContact> {

    /**
     * Used only to reach the AppDatabaseHelper singleton on each call.
     */
    private Context context;
    /**
     * Column list for queries on the contacts table. Every column that readContactWithNumbers
     * reads by name must be listed here, or getColumnIndex returns -1 and reading that column
     * throws.
     */
    private final String[] contactColumns = new String[]{"extId", "id", "name", "name_prefix", "name_suffix",
            "name_middle", "firstName", "lastName", "modifyDate", "version", "status", "contact_pp_uri", "zangi"};
    /**
     * Column list for numbers-table queries; the row-to-ZangiNumber loops read each of these
     * columns by name.
     */
    private final String[] numberColumns = new String[]{"id", "display_number", "e164number", "label", "contact_id", "is_zangi", "is_favorite"};
    /**
     * Shared by all methods and reassigned at the start of each one, so it always holds the
     * database handle from the most recent call.
     */
    private SQLiteDatabase database = null;
    private static final String TAG = ContactStore.class.getSimpleName();

    public ContactStore(Context context) {
        this.context = context;
    }

    /**
     * Always loads the numbers too, so each contact read costs one extra query on the numbers
     * table.
     */
    private ZangiContact readContact(Cursor c) {
        return readContactWithNumbers(c, true);
    }

    /**
     * Reads columns by name, so the column order in contactColumns or in a raw "contacts.*" query
     * does not matter. The zangi column holds 1 or 0 and becomes a boolean. When withNumbers is
     * true, getContactNumbers can also set the contact's zangi flag to true.
     */
    private ZangiContact readContactWithNumbers(Cursor c, boolean withNumbers) {
        ZangiContact obj = new ZangiContact();
        obj.setExtId(c.getLong(c.getColumnIndex("extId")));
        obj.setId(c.getLong(c.getColumnIndex("id")));
        obj.setName(c.getString(c.getColumnIndex("name")));
        obj.setFirstName(c.getString(c.getColumnIndex("firstName")));
        obj.setSuffix(c.getString(c.getColumnIndex("name_suffix")));
        obj.setPrefix(c.getString(c.getColumnIndex("name_prefix")));
        obj.setMiddleName(c.getString(c.getColumnIndex("name_middle")));
        obj.setLastName(c.getString(c.getColumnIndex("lastName")));
        obj.setModifiedDate(c.getLong(c.getColumnIndex("modifyDate")));
        obj.setVersion(c.getInt(c.getColumnIndex("version")));
        obj.setStatus(c.getInt(c.getColumnIndex("status")));
        obj.setPpUriSuffix(c.getString(c.getColumnIndex("contact_pp_uri")));
        obj.setZangi(c.getInt(c.getColumnIndex("zangi")) == 1);
        if (withNumbers) {
            obj.setNumbers(getContactNumbers(obj));
        }
        return obj;
    }

    /**
     * Null and "" both count as no text; a string of spaces counts as text.
     */
    private boolean hasText(String text) {
        return text != null && !text.isEmpty();
    }

    // Scores how complete a profile is; an image weighs more than the names.
    public int profileCompleteness(Profile profile) {
        // Example: a profile with an image and a first name but no last name scores 3 + 1 = 4, and
        // a profile with only both names scores 2. The range is 0 to 5.
        return (hasText(profile.getImg()) ? 3 : 0) + (hasText(profile.getFirstName()) ? 1 : 0) + (hasText(profile.getLastName()) ? 1 : 0);
    }

    /**
     * Reads the stored numbers before deleting them. If the read came after the delete, the
     * favorite and zangi flags could not be carried over to the new numbers. Returns the Profile
     * chosen by insertNumbers.
     */
    public synchronized Profile replaceNumbers(ZangiContact zangiContact, boolean readBefore) {
        database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
        List<ZangiNumber> listDb = getContactNumbers(zangiContact);
        // The delete runs in its own transaction, which is committed before the new numbers are
        // inserted, and the insert opens another transaction. If the delete throws, the error is
        // only logged and the insert still runs.
        database.beginTransaction();
        try {
            String whereClaus1 = ("contact_id = " + zangiContact.getExtId());
            if (database != null) {
                database.delete("numbers", whereClaus1, null);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.warn(TAG, "!!!!! can't delete contact numbers " + zangiContact.getExtId());
            Logger.error(TAG, e.getMessage());
        }
        database.endTransaction();

        // Numbers are matched by display number. A matching new number takes the stored favorite
        // flag and stays zangi if either the old or the new copy was zangi. Example: stored "123"
        // is favorite and zangi, new "123" is neither, so the new one becomes favorite and zangi.
        // New numbers with no stored match keep their own flags.
        if (readBefore) {
            for (ZangiNumber znDb : listDb) {
                for (ZangiNumber znNew : zangiContact.getNumbers()) {
                    if (znDb.getNumber().equals(znNew.getNumber())) {
                        znNew.setFavorite(znDb.isFavorite());
                        znNew.setZangi(znDb.isZangi() || znNew.isZangi());
                    }
                }
            }
        }
        return insertNumbers(zangiContact);
    }

    /**
     * Selects.
     */

    public ZangiContact getContactById(long id) {
        // Returns null when no row has this id or when the query throws; the exception is only
        // logged.
        Cursor c = null;
        ZangiContact obj = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String whereClaus = "(id = '" + id + "')";
            if (database != null) {
                c = database.query("contacts", contactColumns, whereClaus, null, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        obj = readContact(c);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return obj;
    }

    /**
     * Matches only the e164number column. Every '+' is removed first, so "+123" is looked up as
     * "123". The stored e164number has to be saved without '+' for a match. Returns the first
     * joined row, or null for a null number or no match.
     */
    public ZangiContact getContactByNumber(String number) {
        Cursor c = null;
        ZangiContact obj = null;
        try {
            if (number != null) {
                if (number.startsWith("+")) {
                    number = number.replace("+", "");
                }
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                if (database != null) {
                    c = database.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.e164number = ?",
                            new String[]{number});
                    if (c != null) {
                        if (c.moveToFirst()) {
                            obj = readContact(c);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return obj;
    }

    /**
     * Joins contacts to numbers, so a contact with two numbers flagged is_zangi is returned twice.
     * The list is empty when nothing matches or the query fails.
     */
    public List<ZangiContact> getZangiContacts() {
        List<ZangiContact> objList = new ArrayList<>();
        Cursor c = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                c = database
                        .rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            ZangiContact obj = readContact(c);
                            objList.add(obj);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return objList;
    }

    /**
     * Looks up numbers by the contact's extId, not its id. Each loaded number flagged is_zangi
     * sets the contact's zangi flag to true. This method never sets it back to false.
     */
    public List<ZangiNumber> getContactNumbers(ZangiContact contact) {
        List<ZangiNumber> objList = new ArrayList<ZangiNumber>();

        Cursor c = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            // getExtId() is joined into the SQL text directly; a null extId produces "contact_id =
            // null", which matches no rows in SQL.
            String whereClause = "(contact_id = " + contact.getExtId() + ")";
            if (database != null) {
                c = database.query("numbers", numberColumns, whereClause, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            ZangiNumber obj = new ZangiNumber();
                            obj.setId(c.getLong(c.getColumnIndex("id")));
                            obj.setNumber(c.getString(c.getColumnIndex("display_number")));
                            obj.setFullNumber(c.getString(c.getColumnIndex("e164number")));
                            obj.setLabel(c.getString(c.getColumnIndex("label")));
                            obj.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                            obj.setZangi(c.getInt(c.getColumnIndex("is_zangi")) == 1);
                            obj.setFavorite(c.getInt(c.getColumnIndex("is_favorite")) == 1);
                            objList.add(obj);

                            contact.setZangi(contact.isZangi() || obj.isZangi());
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return objList;
    }

    /**
     * A null filter makes the switch throw NullPointerException; the catch logs it and an empty
     * list comes back.
     */
    public List<ZangiNumber> getNumbers(ContactFilter filter) {
        Cursor c = null;
        List<ZangiNumber> objList = new ArrayList<ZangiNumber>();
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String whereClaus = null;
            if (database != null) {
                switch (filter) {
                    // ALL leaves the where clause null, so query returns every row in the numbers
                    // table.
                    case ALL:
                        break;
                    case NON_ZANGI:
                        whereClaus = "(is_zangi = 0)";
                        break;
                    case ZANGI:
                        whereClaus = "(is_zangi = 1)";
                        break;

                }
                c = database.query("numbers", numberColumns, whereClaus, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            ZangiNumber obj = new ZangiNumber();
                            obj.setId(c.getLong(c.getColumnIndex("id")));
                            obj.setNumber(c.getString(c.getColumnIndex("display_number")));
                            obj.setFullNumber(c.getString(c.getColumnIndex("e164number")));
                            obj.setLabel(c.getString(c.getColumnIndex("label")));
                            obj.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                            obj.setZangi(c.getInt(c.getColumnIndex("is_zangi")) == 1);
                            obj.setFavorite(c.getInt(c.getColumnIndex("is_favorite")) == 1);
                            objList.add(obj);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return objList;
    }

    /**
     * The join returns contacts.name plus every numbers column, so "id" below is the number's row
     * id and "name" is the owning contact's name. ALL leaves zangiFilter empty, so only the
     * is_favorite = 1 condition applies.
     */
    public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter) {
        Cursor c = null;
        // A TreeSet orders elements by their compareTo. Two favorites that compare equal keep only
        // the first one added.
        TreeSet<ZangiFavoriteNumber> objList = new TreeSet<ZangiFavoriteNumber>();
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String zangiFilter = "";
            if (database != null) {
                switch (filter) {
                    case NON_ZANGI: {
                        zangiFilter = " AND numbers.is_zangi = 0 ";
                        break;
                    }
                    case ZANGI: {
                        zangiFilter = " AND numbers.is_zangi = 1 ";
                        break;
                    }
                }
                String sql = "SELECT contacts.name,numbers.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_favorite = 1 " + zangiFilter;

                c = database.rawQuery(sql, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            ZangiFavoriteNumber obj = new ZangiFavoriteNumber();
                            obj.setId(c.getLong(c.getColumnIndex("id")));
                            obj.setNumber(c.getString(c.getColumnIndex("display_number")));
                            obj.setFullNumber(c.getString(c.getColumnIndex("e164number")));
                            obj.setLabel(c.getString(c.getColumnIndex("label")));
                            obj.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                            obj.setContactName(c.getString(c.getColumnIndex("name")));
                            boolean isFavorite = 1 == c.getInt(c.getColumnIndex("is_favorite"));
                            obj.setFavorite(isFavorite);
                            boolean isZangi = 1 == c.getInt(c.getColumnIndex("is_zangi"));
                            obj.setZangi(isZangi);
                            // Numbers whose contact row is missing are left out because the inner
                            // join drops them.
                            objList.add(obj);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "!!!!! Fail load favorites", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return objList;
    }

    /**
     * Status 1 joins on numbers with is_zangi = 1, so a contact can come back once per zangi
     * number, and the TreeSet keeps one of each group that compares equal. Status 0 sums is_zangi
     * over each contact's numbers and keeps contacts whose sum is 0, so a contact with no numbers
     * at all is not returned. Any other status leaves the cursor null, and the set comes back
     * empty.
     */
    public TreeSet<ZangiContact> getContactsByZangiStatus(int zangiStatus) {
        TreeSet<ZangiContact> objList = new TreeSet<ZangiContact>();
        Cursor c = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                if (zangiStatus == 1) {
                    c = database
                            .rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);

                } else if (zangiStatus == 0) {
                    c = database.rawQuery("select * from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0", null);
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            ZangiContact obj = readContactWithNumbers(c, true);
                            objList.add(obj);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return objList;
    }

    /**
     * Sorted by name ignoring case, as COLLATE NOCASE does for ASCII letters. Every contact row
     * also runs a numbers query through readContact.
     */
    public List<ZangiContact> getAllContacts() {
        Cursor c = null;
        ArrayList<ZangiContact> objList = new ArrayList<ZangiContact>();
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            if (database != null) {
                c = database.query("contacts", contactColumns, null, null, null, null,
                        "name COLLATE NOCASE");

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            ZangiContact obj = readContact(c);
                            objList.add(obj);
                        } while (c.moveToNext());
                        // Closing here makes the isClosed check in finally skip a second close.
                        c.close();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return objList;
    }

    /**
     * Returns null without touching the database for a null or empty number. When several rows
     * share the display number, the limit of "1" returns only the first.
     */
    public ZangiNumber getNumberByDisplayNumber(String number) {
        Cursor c = null;
        ZangiNumber obj = null;
        if (number == null || number.isEmpty()) return obj;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            if (database != null) {
                c = database.query("numbers", numberColumns, "(display_number = ?)", new String[]{number}, null, null, null, "1");
                if (c != null) {
                    if (c.moveToFirst()) {
                        obj = new ZangiNumber();
                        obj.setId(c.getLong(c.getColumnIndex("id")));
                        obj.setNumber(c.getString(c.getColumnIndex("display_number")));
                        obj.setFullNumber(c.getString(c.getColumnIndex("e164number")));
                        obj.setLabel(c.getString(c.getColumnIndex("label")));
                        obj.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                        obj.setZangi(c.getInt(c.getColumnIndex("is_zangi")) == 1);
                        obj.setFavorite(c.getInt(c.getColumnIndex("is_favorite")) == 1);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return obj;
    }

    /**
     * Same as getContactById but keyed on extId, which is the key numbers.contact_id points to.
     */
    public ZangiContact getContactByExtId(long contactExId) {
        Cursor c = null;
        ZangiContact obj = null;
        try {
            database = AppDatabaseHelper.getInstance(context).getReadableDatabase();
            String whereClaus = "(extId = '" + contactExId + "')";
            if (database != null) {
                c = database.query("contacts", contactColumns, whereClaus, null, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        obj = readContact(c);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return obj;
    }

    /**
     * Inserts.
     */

    public synchronized void insertNumber(ZangiNumber number) {
        // A null number is ignored and nothing is written.
        if (number != null) {

            SQLiteStatement st = null;
            boolean transactionStarted = false;
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();

                // The statement is compiled before the isOpen check. If the database is closed, no
                // transaction starts and the number's id is left as it was.
                st = database.compileStatement("INSERT INTO numbers (display_number,e164number,label,contact_id,is_zangi,is_favorite) VALUES (?,?,?,?,?,?)");

                if (database.isOpen()) {
                    database.beginTransaction();
                    transactionStarted = true;
                    st.clearBindings();

                    // bindString rejects null, so a number with no display number throws here. The
                    // catch logs it and the transaction ends without being marked successful, so
                    // nothing is saved.
                    st.bindString(1, number.getNumber());
                    if (number.getE164Number() == null) {
                        st.bindNull(2);
                    } else {
                        st.bindString(2, number.getE164Number());
                    }
                    if (number.getLabel() == null) {
                        st.bindNull(3);
                    } else {
                        st.bindString(3, number.getLabel());
                    }
                    st.bindLong(4, number.getContactExtId());
                    st.bindLong(5, number.isZangi() ? 1 : 0);
                    st.bindLong(6, number.isFavorite() ? 1 : 0);
                    // executeInsert returns the new row id, or -1 if the insert failed, and the id
                    // is written back onto the caller's object.
                    number.setId(st.executeInsert());
                    database.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (transactionStarted) {
                    database.endTransaction();
                }
                if (st != null) {
                    st.close();
                }
            }
        }
    }

    /**
     * Contacts without an extId are skipped. An extId that is already stored goes to updateContact
     * and has its numbers replaced. A new extId gets its numbers inserted first, so the chosen
     * profile's number can become contact_pp_uri, and then the contact row. All of this runs
     * inside one outer transaction.
     */
    public synchronized void insertContacts(Collection<ZangiContact> list, boolean ignoreFields) {
        if (list != null) {
            SQLiteStatement statementContact = null;
            boolean transactionStarted = false;
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            try {
                statementContact = database.compileStatement("INSERT INTO contacts (id,extId,name,firstName,lastName,modifyDate,version,status,name_prefix,name_suffix,name_middle,contact_pp_uri,zangi) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
                if (database.isOpen()) {
                    // The transactions opened by insertNumbers and updateContact are nested inside
                    // this one. Android commits nested work only when the outer transaction ends
                    // successfully, so one exception anywhere rolls back the whole batch.
                    database.beginTransaction();
                    transactionStarted = true;
                    for (ZangiContact z : list) {
                        if (z.getExtId() != null) {
                            // The existence check uses the readable database from the same helper,
                            // so it sees rows inserted earlier in this open transaction.
                            ZangiContact c = getContactByExtId(z.getExtId());
                            if (c == null) {
                                Profile profile = insertNumbers(z);
                                statementContact.clearBindings();

                                if (z.getId() != null) {
                                    statementContact.bindLong(1, z.getId());
                                } else {
                                    statementContact.bindNull(1);
                                }
                                if (z.getExtId() != null) {
                                    statementContact.bindLong(2, z.getExtId());
                                } else {
                                    statementContact.bindNull(2);
                                }
                                String ppURI = null;
                                if (profile != null) {
                                    Logger.debug(TAG, "PROF_ILE update() profile!=null");
                                    ppURI = profile.getNumber();
                                }
                                // Name, first name and last name must be non-null: bindString
                                // throws on null, and that exception ends the loop.
                                statementContact.bindString(3, z.getName());
                                statementContact.bindString(4, z.getFirstName());
                                statementContact.bindString(5, z.getLastName());
                                // getModifiedDate, getVersion and getStatus are unboxed into
                                // primitives here.
                                statementContact.bindLong(6, z.getModifiedDate());
                                statementContact.bindLong(7, z.getVersion());
                                statementContact.bindLong(8, z.getStatus());
                                if (z.getPrefix() != null) {
                                    statementContact.bindString(9, z.getPrefix());
                                } else {
                                    statementContact.bindNull(9);
                                }
                                if (z.getSuffix() != null) {
                                    statementContact.bindString(10, z.getSuffix());
                                } else {
                                    statementContact.bindNull(10);
                                }
                                if (z.getMiddleName() != null) {
                                    statementContact.bindString(11, z.getMiddleName());
                                } else {
                                    statementContact.bindNull(11);
                                }

                                if (ppURI != null) {
                                    statementContact.bindString(12, ppURI);
                                } else {
                                    statementContact.bindNull(12);
                                }
                                // Stored as 1 or 0 to match the int check in
                                // readContactWithNumbers.
                                statementContact.bindLong(13, z.isZangi() ? 1 : 0);
                                statementContact.executeInsert();
                            } else {
                                updateContact(z, ignoreFields);
                            }
                        }
                    }
                    database.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (transactionStarted) {
                    database.endTransaction();
                }
                if (statementContact != null) {
                    statementContact.close();
                }
            }
        }
    }

    /**
     * Numbers are inserted under the contact's extId, not under each number's own contactExtId, so
     * the contact must have a non-null extId. Returns null when the contact has no number list, no
     * number carries a profile, or the best score is 0.
     */
    public synchronized Profile insertNumbers(ZangiContact contact) {
        SQLiteStatement stNumbers = null;
        boolean transactionStarted = false;
        Collection<ZangiNumber> list = contact.getNumbers();
        Profile profile = null;
        if (list != null) {
            try {
                // Keyed by completeness score. Profiles with equal scores replace each other, so
                // the last one added wins. Example: scores 2, 4, 4 leave two keys, and the second
                // profile scoring 4 is the one kept under 4.
                SortedMap<Integer, Profile> pmap = new TreeMap<>();
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                stNumbers = database.compileStatement("INSERT INTO numbers (display_number,e164number,label,contact_id,is_zangi,is_favorite) VALUES (?,?,?,?,?,?)");
                if (database.isOpen()) {
                    database.beginTransaction();
                    transactionStarted = true;

                    for (ZangiNumber n : list) {
                        Profile p = n.getProfile();
                        if (p != null) {
                            // The profile is tagged with the number it came from. Callers store
                            // that full number as the contact's contact_pp_uri.
                            p.setNumber(n.getFullNumber());
                            pmap.put(profileCompleteness(p), p);
                        }
                        stNumbers.clearBindings();
                        stNumbers.bindString(1, n.getNumber());
                        if (n.getE164Number() == null) {
                            stNumbers.bindNull(2);
                        } else {
                            stNumbers.bindString(2, n.getE164Number());
                        }
                        if (n.getLabel() == null) {
                            stNumbers.bindNull(3);
                        } else {
                            stNumbers.bindString(3, n.getLabel());
                        }

                        stNumbers.bindLong(4, contact.getExtId());
                        stNumbers.bindLong(5, n.isZangi() ? 1 : 0);
                        stNumbers.bindLong(6, n.isFavorite() ? 1 : 0);
                        // executeInsert returns the new row id, which is written back to each
                        // ZangiNumber so the caller's objects match the stored rows.
                        n.setId(stNumbers.executeInsert());
                    }
                    database.setTransactionSuccessful();
                }

                if (!pmap.isEmpty()) {
                    try {
                        // lastKey is the highest score. A top score of 0 means only empty profiles
                        // were seen, so no profile is returned.
                        if (pmap.lastKey() > 0) {
                            profile = pmap.get(pmap.lastKey());
                        }
                    } catch (NoSuchElementException e) {
                        Logger.error(TAG, e.toString());
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (transactionStarted) {
                    database.endTransaction();
                }
                if (stNumbers != null) {
                    stNumbers.close();
                }
            }
        }
        return profile;
    }

    /**
     * Updates.
     */

    public synchronized void updateContact(ZangiContact zangiContact, boolean ignoreFields) {
        // A null contact is ignored.
        if (zangiContact != null) {
            try {
                String whereClaus;
                // An extId of 1 or more picks the row by extId. Otherwise the row is picked by id,
                // and the stored extId is copied onto the object first, so replaceNumbers deletes
                // and reinserts the numbers under the key the numbers table actually uses.
                if (zangiContact.getExtId() != null && zangiContact.getExtId() >= 1) {
                    whereClaus = ("(extId = " + zangiContact.getExtId() + ")");
                } else {
                    whereClaus = ("(id = " + zangiContact.getId() + ")");
                    ZangiContact testContact = getContactById(zangiContact.getId());
                    if (testContact != null) {
                        zangiContact.setExtId(testContact.getExtId());
                    }
                }
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                // The numbers are replaced before the contact row is updated, so contact_pp_uri
                // can take the profile chosen from the new numbers.
                Profile profile = replaceNumbers(zangiContact, true);
                String ppURI = null;
                if (profile != null) {
                    Logger.debug(TAG, "PROF_ILE update() profile!=null");
                    ppURI = profile.getNumber();
                }
                ContentValues values = new ContentValues();
                values.put("id", zangiContact.getId());
                // With ignoreFields true, the stored prefix, suffix and middle name are left as
                // they are. Every other column listed below is always overwritten.
                if (!ignoreFields) {
                    values.put("name_prefix", zangiContact.getPrefix());
                    values.put("name_suffix", zangiContact.getSuffix());
                    values.put("name_middle", zangiContact.getMiddleName());
                }
                values.put("name", zangiContact.getName());
                values.put("firstName", zangiContact.getFirstName());
                values.put("lastName", zangiContact.getLastName());
                values.put("modifyDate", zangiContact.getModifiedDate());
                values.put("version", zangiContact.getVersion());
                values.put("status", zangiContact.getStatus());
                // Put even when ppURI is null, so a contact whose numbers carry no scored profile
                // loses its previous picture value.
                values.put("contact_pp_uri", ppURI);
                values.put("zangi", zangiContact.isZangi() ? 1 : 0);

                // The update's return value, the number of rows changed, is not checked. A contact
                // that is not stored is silently left unchanged.
                database.update("contacts", values, whereClaus, null);
                values.clear();
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    public synchronized void updateNumber(ZangiNumber number) {
        // A number without an e164 value is skipped entirely.
        if (number != null && number.getE164Number() != null) {
            try {
                database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
                if (database != null) {
                    ContentValues values = new ContentValues();
                    values.put("display_number", number.getNumber());
                    values.put("e164number", number.getE164Number());
                    values.put("label", number.getLabel());
                    values.put("contact_id", number.getContactExtId());
                    values.put("is_zangi", number.isZangi());
                    values.put("is_favorite", number.isFavorite());
                    // Rows are matched by display number alone, so every stored row with that
                    // display number, under any contact, receives these values, including
                    // contact_id.
                    String whereClause = "display_number = ?";
                    database.update("numbers", values, whereClause, new String[]{number.getNumber()});
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Clears both tables in full, without a transaction and without catching errors, so an
     * exception reaches the caller.
     */
    public synchronized void deleteAll() {
        database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            if (database != null) {
                database.delete("contacts", null, null);
                database.delete("numbers", null, null);
            }

    }

    /**
     * The contact must be non-null. It is deleted by extId, the key shared with the numbers table.
     */
    public void deleteContact(ZangiContact contact) {
        deleteContactById(contact.getExtId());
    }

    /**
     * Removes the contact row and every number whose contact_id equals this extId. A null id
     * becomes "extId = null" in the SQL, which matches nothing.
     */
    public synchronized void deleteContactById(Long id) {
        try {
            database = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            String whereClause0 = "extId = " + id;
            String whereClause1 = "contact_id = " + id;

                if (database != null) {
                    database.delete("contacts", whereClause0, null);
                }
                // The two deletes run without a transaction, so a failure between them can leave
                // the numbers behind after the contact row is gone.
                database.delete("numbers", whereClause1, null);

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
