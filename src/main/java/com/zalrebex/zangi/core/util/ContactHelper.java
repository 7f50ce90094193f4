package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The phone's address book (ContactsContract) as ZangiContacts with their numbers: the ext id of
 * a contact is its phone-book contact id, a number's full number its normalized international
 * form. App avatars of contacts are PROFILE_PICTURE_DIR/<ppUriSuffix>/avatar.png.
 */
public final class ContactHelper {
    private static final String TAG = ContactHelper.class.getCanonicalName();
    private static final String[] PHONE_COLUMNS = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL};

    private ContactHelper() {
    }

    private static String zipCode() {
        return ServiceEngine.getInstance().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    /**
     * Every phone-book contact that has a phone number, sorted by name when sorted is set.
     */
    public static List<ZangiContact> getPhoneContacts(Context context, boolean sorted) {
        List<ZangiContact> contacts = queryContacts(context.getContentResolver(), null, null);
        if (sorted) {
            Collections.sort(contacts);
        }
        return contacts;
    }

    /**
     * Contacts whose name contains the query, or one of whose numbers contains its digits.
     */
    public static List<ZangiContact> searchPhoneContacts(String query, boolean isFromShare) {
        String q = query.toLowerCase(Locale.getDefault());
        String digits = query.replaceAll("[^0-9]", "");
        List<ZangiContact> result = new ArrayList<ZangiContact>();
        for (ZangiContact c : getPhoneContacts(ZangiApplication.getContext(), true)) {
            boolean match = c.getName() != null && c.getName().toLowerCase(Locale.getDefault()).contains(q);
            for (int i = 0; !match && !digits.isEmpty() && i < c.getNumbers().size(); i++) {
                String n = c.getNumbers().get(i).getNumber();
                match = n != null && n.replaceAll("[^0-9]", "").contains(digits);
            }
            if (match) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Phone numbers of the address book, those whose contact name or number matches filter when
     * it is not empty.
     */
    public static List<ZangiNumber> getPhoneNumbers(Context context, String filter) {
        Uri uri = filter == null || filter.isEmpty() ? Phone.CONTENT_URI : Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(filter));
        List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
        Cursor c = context.getContentResolver().query(uri, PHONE_COLUMNS, null, null, Phone.DISPLAY_NAME + " ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    numbers.add(readNumber(c));
                }
            } finally {
                c.close();
            }
        }
        return numbers;
    }

    /**
     * Sends the contacts to the server (importcontacts); the server's answer tells which of them
     * use the app. Null when the request fails.
     */
    public static ZangiContactsSet importContacts(List<ZangiContact> contacts) throws IOException {
        ServiceResult<ZangiContactsSet> result = ZangiHttpService.getInstance().importContacts(contacts);
        return result != null && result.isOk() ? result.getBody() : null;
    }

    /**
     * The app profile of the first of the contact's numbers that has one, or null.
     */
    public static Profile getProfile(ZangiContact contact) {
        if (contact.getNumbers() != null) {
            for (ZangiNumber n : contact.getNumbers()) {
                Profile p = ServiceEngine.getInstance().getProfileService().getProfileByNumber(n.getE164Number());
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Marks whose avatar the contact shows (ppUriSuffix, the number of its app profile) and, when
     * the profile has a picture that is here, points the contact's image at it.
     */
    public static void applyProfile(ZangiContact contact, Profile profile, String ppUriSuffix) {
        contact.setPpUriSuffix(ppUriSuffix);
        if (profile != null && profile.getImg() != null && !profile.getImg().isEmpty()) {
            File avatar = avatarFile(ppUriSuffix);
            if (avatar.exists()) {
                contact.setImageUri(Uri.fromFile(avatar));
            }
        }
    }

    public static ZangiContact loadContact(Context context, Long extId) {
        List<ZangiContact> list = queryContacts(context.getContentResolver(), Phone.CONTACT_ID + "=?", new String[]{String.valueOf(extId)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The contact that has this phone number (without its numbers; see loadNumbers), or null.
     */
    public static ZangiContact findContactByNumber(ContentResolver resolver, String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ZangiContact contact = new ZangiContact();
            contact.setExtId(c.getLong(0));
            contact.setName(c.getString(1));
            return contact;
        } finally {
            c.close();
        }
    }

    public static void loadNumbers(ZangiContact contact) {
        ZangiContact loaded = loadContact(ZangiApplication.getContext(), contact.getExtId());
        contact.setNumbers(loaded != null ? loaded.getNumbers() : new ArrayList<ZangiNumber>());
    }

    public static ZangiContact loadContactNumbers(Context context, ZangiContact contact) {
        loadNumbers(contact);
        return contact;
    }

    /**
     * The contact as the phone book has it now (after an edit), keeping its app flags; the given
     * one when it is gone from the phone book.
     */
    public static ZangiContact refreshContact(Context context, ZangiContact contact) {
        ZangiContact fresh = loadContact(context, contact.getExtId());
        if (fresh == null) {
            return contact;
        }
        fresh.setZangi(contact.isZangi());
        fresh.setPpUriSuffix(contact.getPpUriSuffix());
        fresh.setImageUri(contact.getImageUri());
        return fresh;
    }

    /**
     * The phone book's lookup key of the contact, which survives a change of its id; null when it
     * is not in the phone book.
     */
    public static String getContactKey(ZangiContact contact) {
        if (contact.getExtId() == null) {
            return null;
        }
        Cursor c = ZangiApplication.getContext().getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId()),
                new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Takes the contact's current name from the phone book (found by its lookup key) and sets
     * whose avatar it shows.
     */
    public static void updateContact(ZangiContact contact, String lookupKey, String ppUriSuffix) {
        contact.setPpUriSuffix(ppUriSuffix);
        if (lookupKey == null || contact.getExtId() == null) {
            return;
        }
        ContentResolver resolver = ZangiApplication.getContext().getContentResolver();
        Uri uri = ContactsContract.Contacts.lookupContact(resolver, ContactsContract.Contacts.getLookupUri(contact.getExtId(), lookupKey));
        if (uri == null) {
            return;
        }
        Cursor c = resolver.query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && c.getString(0) != null) {
                    contact.setName(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * The contact's photo in the phone book, or null.
     */
    public static Bitmap loadContactPhoto(ZangiContact contact) {
        if (contact.getExtId() == null) {
            return null;
        }
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(ZangiApplication.getContext().getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId()));
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Keeps the phone-book photo as the contact's app avatar when it has none yet.
     */
    public static void updateContactPhoto(ZangiContact contact, Bitmap photo, String ppUriSuffix) {
        if (photo == null || ppUriSuffix == null) {
            return;
        }
        File avatar = avatarFile(ppUriSuffix);
        if (!avatar.exists() && ImageUtils.saveBitmapToFile(avatar.getPath(), photo, false)) {
            contact.setImageUri(Uri.fromFile(avatar));
        }
    }

    /**
     * Opens the contact in the phone book so that the user can give it a number.
     */
    public static void handleContactWithoutNumbers(Activity activity, ZangiContact contact) {
        if (activity == null || contact.getExtId() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId()));
        activity.startActivity(intent);
    }

    /**
     * How a number is titled: the name of its phone-book contact, else "+" and its international
     * form (zipCode is the user's country code).
     */
    public static String getZangiTitle(String number, String zipCode) {
        ZangiContact contact = findContactByNumber(ZangiApplication.getContext().getContentResolver(), number);
        if (contact != null && contact.getName() != null) {
            return contact.getName();
        }
        String normalized = PhoneNumberUtils.normalizeNumber(number, zipCode);
        return normalized != null ? "+" + normalized : number;
    }

    private static File avatarFile(String ppUriSuffix) {
        return new File(StorageManager.PROFILE_PICTURE_DIR + ppUriSuffix + "/avatar.png");
    }

    private static List<ZangiContact> queryContacts(ContentResolver resolver, String selection, String[] args) {
        Map<Long, ZangiContact> contacts = new LinkedHashMap<Long, ZangiContact>();
        Cursor c = resolver.query(Phone.CONTENT_URI, PHONE_COLUMNS, selection, args, Phone.DISPLAY_NAME + " ASC");
        if (c == null) {
            return new ArrayList<ZangiContact>();
        }
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                ZangiContact contact = contacts.get(id);
                if (contact == null) {
                    contact = new ZangiContact();
                    contact.setExtId(id);
                    contact.setName(c.getString(1));
                    contact.setFirstName(c.getString(1));
                    contact.setNumbers(new ArrayList<ZangiNumber>());
                    contact.setStatus(0);
                    contacts.put(id, contact);
                }
                contact.getNumbers().add(readNumber(c));
            }
        } finally {
            c.close();
        }
        return new ArrayList<ZangiContact>(contacts.values());
    }

    private static ZangiNumber readNumber(Cursor c) {
        ZangiNumber number = new ZangiNumber();
        number.setContactExtId(c.getLong(0));
        number.setName(c.getString(1));
        number.setNumber(c.getString(2));
        number.setFullNumber(PhoneNumberUtils.normalizeNumber(c.getString(2), zipCode()));
        number.setLabel(c.getString(4) != null ? c.getString(4)
                : String.valueOf(Phone.getTypeLabel(ZangiApplication.getContext().getResources(), c.getInt(3), "")));
        return number;
    }
}
