/*
 * Keeps raw contacts and their data rows in an in-memory SQLite database; the phones view joins
 * each phone-type data row to its raw contact. add() sends one insert batch, and install()
 * registers the provider once for each application.
 */
package com.zalrebex.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's address book, which Robolectric lacks: the contacts provider (authority
 * com.android.contacts) as far as apps read it. Raw contacts with a name and phone numbers are
 * inserted as the contacts app does (raw_contacts, then data rows); they are read back as phone
 * rows (data/phones, its filter), by phone lookup and as contacts (contacts/id). Each raw contact
 * is its own contact. Changes are announced on the contacts URI, as Android does.
 * <pre>
 * long id = AddressBook.add("Anna Adams", "37499000002");   // before or after boot
 * </pre>
 */
public class AddressBook extends ContentProvider {
    private static Object phone; // the application whose provider is set up
    private SQLiteDatabase db;

    /** The owner adds a contact with these numbers in the phone's contacts app; gives its id. */
    public static long add(String name, String... numbers) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String n : numbers)
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, n).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        try {
            return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().applyBatch(install(), ops)[0].uri);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The provider of this test's phone, set up on first use. */
    static String install() {
        if (phone != RuntimeEnvironment.getApplication()) {
            Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
            phone = RuntimeEnvironment.getApplication();
        }
        return ContactsContract.AUTHORITY;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT d._id AS _id, r._id AS contact_id, r._id AS raw_contact_id, r.display_name AS display_name,"
                + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.mimetype AS mimetype, '' || r._id AS lookup"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        long id;
        if (seg.get(0).equals("raw_contacts")) {
            // The values given for a raw contact, such as its account type, are not stored,
            // whereas the Android contacts provider keeps them.
            id = db.insert("raw_contacts", "display_name", new ContentValues());
        } else {
            String type = values.getAsString(Data.MIMETYPE);
            ContentValues v = new ContentValues();
            v.put("raw_contact_id", values.getAsLong(Data.RAW_CONTACT_ID));
            v.put("mimetype", type);
            v.put("data1", values.getAsString("data1"));
            v.put("data2", values.getAsInteger("data2"));
            v.put("data3", values.getAsString("data3"));
            id = db.insert("data", null, v);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(type))
                db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", new Object[]{values.getAsString("data1"), values.getAsLong(Data.RAW_CONTACT_ID)});
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        String path = String.join("/", seg);
        if (path.startsWith("data/phones/filter/")) {
            String q = "%" + seg.get(3) + "%";
            return db.query("phones", projection, "(display_name LIKE ? OR data1 LIKE ?)" + (selection == null ? "" : " AND (" + selection + ")"),
                    concat(new String[]{q, q}, args), null, null, sortOrder);
        }
        if (path.equals("data/phones") || path.equals("data"))
            return db.query("phones", projection, selection, args, null, null, sortOrder);
        if (seg.get(0).equals("phone_lookup")) {
            String[] cols = projection != null ? projection : new String[]{"_id", "display_name", "number"};
            MatrixCursor m = new MatrixCursor(cols);
            try (Cursor c = db.rawQuery("SELECT contact_id, display_name, data1 FROM phones", null)) {
                while (c.moveToNext())
                    if (PhoneNumberUtils.compare(c.getString(2), seg.get(1))) {
                        Object[] row = new Object[cols.length];
                        for (int i = 0; i < cols.length; i++)
                            row[i] = cols[i].equals("display_name") ? c.getString(1) : cols[i].equals("number") ? c.getString(2) : c.getLong(0);
                        m.addRow(row);
                        break;
                    }
            }
            return m;
        }
        boolean lookup = seg.size() >= 3 && seg.get(1).equals("lookup"); // contacts/lookup/key[/id]: the key is the id here
        if (seg.get(0).equals("contacts") && (seg.size() == 2 || lookup)) {
            return db.query("(SELECT _id, display_name, '' || _id AS lookup FROM raw_contacts)", projection, "_id = ?",
                    new String[]{seg.get(lookup ? 2 : 1)}, null, null, sortOrder);
        }
        return null; // photos and what else apps may ask: none here
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null) return a;
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type for any URI, whereas the Android contacts provider names a type for
        // its contact and data URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and reports zero rows, whereas the Android provider removes the matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports zero rows, whereas the Android provider updates the matching
        // rows.
        return 0;
    }
}
