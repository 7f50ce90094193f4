/*
 * Turns contact data into round avatar bitmaps for the base image loader. processBitmap picks a
 * source by the data's type, trying the phone book's photo, then a saved profile picture, then a
 * letter tile, and crops the result to a circle. Every cache key it hands out is recorded in a
 * synchronized set, so clearCache can drop only this loader's entries from the shared memory
 * cache. The constructor decodes the placeholder bitmap and stores itself as the static instance.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Round avatars for a contact (ZangiContact), a phone-book contact id (Long), a number (String) or
 * a picture file (Uri): the phone book's photo, else the saved profile picture, else a letter
 * tile of the name; a number no contact has gets its profile picture or the placeholder.
 */
public class ContactAvatarLoader extends ImageLoader {
	/**
	 * Each constructor overwrites this, a subclass's constructor included, so it holds the newest
	 * loader.
	 */
	private static ContactAvatarLoader instance;
	private final LetterTileProvider tiles;
	/**
	 * Filled by getCacheKey from worker threads as well as the UI thread, which is why the set is
	 * synchronized.
	 */
	protected final Set<String> keys = Collections.synchronizedSet(new HashSet<String>());

	public ContactAvatarLoader(Context context, int defaultResource) {
		super(context, true, false);
		tiles = new LetterTileProvider(context, false);
		loadingBitmap = BitmapFactory.decodeResource(resources, defaultResource);
		instance = this;
	}

	/** The loader made last. */
	public static ContactAvatarLoader getInstance() {
		return instance;
	}

	/** Drops the avatars this loader cached, so rows load them anew. */
	public void clearCache() {
		// Iterating a synchronized set needs its lock held, or a key added by a worker mid-loop
		// could break the iteration.
		synchronized (keys) {
			for (String key : keys) {
				memoryCache.remove(key);
			}
			keys.clear();
		}
	}

	@Override
	protected String getCacheKey(Object data) {
		// A contact's key joins its phone-book id and its profile-picture suffix, so a new picture
		// gets a new key. Any other data uses its string form.
		String key = data instanceof ZangiContact ? "contact:" + ((ZangiContact) data).getExtId() + ":"
				+ ((ZangiContact) data).getPpUriSuffix() : String.valueOf(data);
		keys.add(key);
		return key;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		Bitmap bitmap = null;
		if (data instanceof Uri) {
			bitmap = BitmapFactory.decodeFile(((Uri) data).getPath());
		} else if (data instanceof Long) {
			bitmap = loadPhoneBookPhoto((Long) data);
			if (bitmap == null) {
				// Without a photo, the phone book's display name (empty if unreadable) is drawn as
				// a tile that also takes the id.
				bitmap = tiles.createLetterTile(loadPhoneBookName((Long) data), null, (Long) data);
			}
		} else if (data instanceof ZangiContact) {
			bitmap = loadContactAvatar((ZangiContact) data);
		} else if (data instanceof String) {
			ZangiContact contact = ServiceEngine.getInstance().getContactService().getContactByNumber((String) data);
			// A number with no contact can still have a profile-picture folder named by the number
			// itself.
			bitmap = contact != null ? loadContactAvatar(contact) : loadProfilePicture((String) data);
		}
		// The result is null when no source gave a bitmap, e.g. a Uri whose file can't be decoded;
		// the base loader then shows the placeholder resource.
		return bitmap == null ? null : AppUtils.toCircleBitmap(bitmap);
	}

	private Bitmap loadContactAvatar(ZangiContact contact) {
		Bitmap bitmap = contact.getExtId() == null ? null : loadPhoneBookPhoto(contact.getExtId());
		if (bitmap == null && contact.getPpUriSuffix() != null) {
			bitmap = loadProfilePicture(contact.getPpUriSuffix());
		}
		if (bitmap == null) {
			String name = contact.getName() == null ? "" : contact.getName();
			// A contact with no phone-book id passes 0 to the tile.
			bitmap = tiles.createLetterTile(name, null, contact.getExtId() == null ? 0 : contact.getExtId());
		}
		return bitmap;
	}

	private Bitmap loadProfilePicture(String folder) {
		return BitmapFactory.decodeFile(StorageManager.PROFILE_PICTURE_DIR + folder + "/avatar.png");
	}

	private Bitmap loadPhoneBookPhoto(long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		try {
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
			if (in != null) {
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			// no photo
		}
		return null;
	}

	private String loadPhoneBookName(long contactId) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		try (Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
			// A null cursor, a missing row or a null name each give an empty string.
			return c != null && c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
