/*
 * Keeps user profiles in three layers: a concurrent in-memory cache keyed by number, the
 * ProfileStore database, and the server reached through ZangiHttpService, with avatar images moved
 * between one local file per number and an S3 bucket. Reads go to the cache first, then to the
 * store, filling the cache on a hit, while persist writes the store and then the cache. S3 and
 * HTTP work runs on one single-thread executor, so queued uploads, downloads and server edits run
 * one at a time in the order they were queued. Several callers persist on their own thread before
 * queuing the server call. A change of picture ends with a broadcast carrying the number and, when
 * known, the file path, hash and deletion flag.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database.ProfileStore;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.service.ProfileService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * User profiles (names and avatar) of the app's users, own one included: cached in memory, kept
 * in ProfileStore, fetched and edited over HTTP; avatars are files under PROFILE_PICTURE_DIR
 * (number/avatar.png) that travel through the file bucket under the key number/avatar.png.
 * Every change of a picture is broadcast as PROFILE_PICTURE_INTENT.
 */
public class ProfileManager extends CoreServiceBase implements ProfileService {
    private static final String TAG = ProfileManager.class.getSimpleName();
    /**
     * Intent action of every broadcast sent by broadcast(); the EXTRA_ constants below are the
     * keys it fills.
     */
    public static final String ACTION_PROFILE_PICTURE = "com.zalrebex.vauxtalk.PROFILE_PICTURE_INTENT";
    public static final String EXTRA_USER_NUMBER = "com.zalrebex.vauxtalk.PROFILE_PICTURE_USER_NUMBER";
    public static final String EXTRA_URI = "com.zalrebex.vauxtalk.PROFILE_PICTURE_URI";
    public static final String EXTRA_HASH = "com.zalrebex.vauxtalk.PROFILE_PICTURE_HASH";
    public static final String EXTRA_TYPE = "com.zalrebex.vauxtalk.PROFILE_PICTURE_TYPE";
    public static final String EXTRA_IS_DELETED = "com.zalrebex.vauxtalk.PROFILE_PICTURE_IS_DELETEED";
    /**
     * Bucket name passed to every S3 get and put; object keys under it are number/avatar.png.
     */
    private static final String BUCKET = "whitel/vauxtalk/vauxtalkfiletransfer";

    private final ProfileStore store;
    /**
     * Profiles by number; a ConcurrentHashMap because the worker thread and callers' threads both
     * write it through persist and putProfile.
     */
    private final Map<String, Profile> cache = new ConcurrentHashMap<String, Profile>();
    /**
     * One background thread, so S3 and HTTP calls stay off the caller's thread and run strictly in
     * queue order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Built on first use by s3() and reused afterwards.
     */
    private AmazonS3Client s3Client;

    public ProfileManager() {
        context = ZangiApplication.getContext();
        // The store is opened on the application context assigned just above.
        store = new ProfileStore(context);
    }

    /**
     * "First Last" of the profile, or the fallback when the profile has no name.
     */
    public static String resolveDisplayName(Profile profile, String fallback) {
        if (profile == null) {
            return fallback;
        }
        // Null parts count as empty and the joined text is trimmed: first "Ann" with last null
        // gives "Ann ", trimmed to "Ann"; both null give " ", trimmed to empty, so the fallback is
        // returned.
        String name = ((profile.getFirstName() == null ? "" : profile.getFirstName()) + " "
                + (profile.getLastName() == null ? "" : profile.getLastName())).trim();
        return name.isEmpty() ? fallback : name;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        // Every call empties the cache, so later reads go back to the store.
        cache.clear();
        return true;
    }

    private String myNumber() {
        // Reads the value stored under this key in the engine's settings, used as the user's
        // number; it is empty when unset, and that empty value then becomes the number of
        // getProfile's blank profile.
        return getNetworkEngine().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
    }

    private static File avatarFile(String number) {
        // The directory is joined to number/avatar.png with no separator added, so
        // PROFILE_PICTURE_DIR must end with one; the relative part matches the bucket key.
        return new File(StorageManager.PROFILE_PICTURE_DIR + number + "/avatar.png");
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    private synchronized AmazonS3Client s3() {
        if (s3Client == null) {
            s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.cloudAccessKey, AppConstants.cloudSecretKey));
        }
        return s3Client;
    }

    private void persist(Profile profile) {
        String number = profile.getNumber();
        // Inserts when the store has no profile for the number yet, otherwise updates it; the
        // cache is written only after the store.
        if (store.findProfile(number) == null) {
            store.saveProfile(profile, number);
        } else {
            store.updateProfile(profile, number);
        }
        cache.put(number, profile);
    }

    private void broadcast(String number, String uri, String hash, Boolean deleted) {
        Intent intent = new Intent(ACTION_PROFILE_PICTURE);
        intent.putExtra(EXTRA_USER_NUMBER, number);
        // A null uri or hash is left out of the intent rather than sent as a null extra.
        if (uri != null) {
            intent.putExtra(EXTRA_URI, uri);
        }
        if (hash != null) {
            intent.putExtra(EXTRA_HASH, hash);
        }
        // Only a non-null deleted flag adds the avatar type and the flag, so broadcasts from
        // downloads and uploads carry neither.
        if (deleted != null) {
            intent.putExtra(EXTRA_TYPE, "avatar");
            intent.putExtra(EXTRA_IS_DELETED, deleted.booleanValue());
        }
        context.sendBroadcast(intent);
    }

    private void sendToServer(Profile profile) {
        // A null picture hash is sent as an empty string, and every call here passes false as the
        // last argument. The result is only logged, so a failed edit leaves the local copy
        // changed.
        ServiceResult<Boolean> result = ZangiHttpService.getInstance().editProfile(profile.getFirstName(), profile.getLastName(),
                profile.getImg() == null ? "" : profile.getImg(), false);
        Logger.debug(TAG, "PROF_ILE edit " + profile.getNumber() + " ok=" + (result != null && result.isOk()));
    }

    private static void copy(InputStream in, File to) throws java.io.IOException {
        try {
            // Creates any missing parent folders first; output is closed before input, and each is
            // closed even when the copy fails.
            to.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Fetches the avatar of a profile that has a picture into number/avatar.png.
     */
    private void download(Profile profile, String number) {
        // With no picture hash there is nothing to fetch and no broadcast is sent.
        if (profile.getImg() == null || profile.getImg().isEmpty()) {
            return;
        }
        try {
            File file = avatarFile(number);
            // The key is number/avatar.png whatever hash the profile names, and the local file is
            // overwritten.
            copy(s3().getObject(BUCKET, number + "/avatar.png").getObjectContent(), file);
            broadcast(number, file.getAbsolutePath(), profile.getImg(), null);
        } catch (Exception e) {
            Logger.error(TAG, "PROF_ILE avatar download failed " + e.getMessage());
        }
    }

    @Override
    public Profile getProfile() {
        String number = myNumber();
        Profile profile = getProfileByNumber(number);
        // When nothing is cached or stored for the user's number, a new profile holding only the
        // number is returned without being stored.
        if (profile == null) {
            profile = new Profile();
            profile.setNumber(number);
        }
        return profile;
    }

    @Override
    public Profile getProfileByNumber(String number) {
        // ConcurrentHashMap rejects null keys, so a null number returns null before the cache is
        // touched.
        if (number == null) {
            return null;
        }
        Profile profile = cache.get(number);
        if (profile == null) {
            profile = store.findProfile(number);
            // Only hits are cached, so a number with no stored profile is looked up in the store
            // again on every call.
            if (profile != null) {
                cache.put(number, profile);
            }
        }
        return profile;
    }

    @Override
    public Profile getProfileByName(String displayName) {
        Map<Long, Profile> found = store.findProfilesByName(displayName);
        // A null or empty result gives null; otherwise the first value the map's iterator yields
        // is returned.
        return found == null || found.isEmpty() ? null : found.values().iterator().next();
    }

    @Override
    public void putProfile(String username, Profile profile) {
        if (username != null && profile != null) {
            // Writes the cache only; nothing reaches the store, so the entry is lost at the next
            // cache clear.
            cache.put(username, profile);
        }
    }

    /**
     * Downloads the avatar of the given profile into number/avatar.png.
     */
    @Override
    public void updateProfile(final Profile profile, final String number, String type) {
        // Queued on the worker; the type argument is not used.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(profile, number);
            }
        });
    }

    /**
     * Uploads the picture at avatarPath as the user's avatar, then sends its hash with the names.
     */
    @Override
    public void updateProfileFull(final Profile profile, final String avatarPath, final String number, String type) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File source = new File(avatarPath);
                    // The upload runs first; if it throws, no hash is computed, nothing local
                    // changes, and only the log records it.
                    s3().putObject(BUCKET, number + "/avatar.png", source);
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    InputStream in = new FileInputStream(source);
                    byte[] buf = new byte[8192];
                    int n;
                    // The hash is computed from the source file in 8 KB blocks after the upload.
                    while ((n = in.read(buf)) != -1) {
                        md5.update(buf, 0, n);
                    }
                    in.close();
                    // A copy of the source becomes the local avatar, so later reads don't depend
                    // on the picked file staying in place.
                    copy(new FileInputStream(source), avatarFile(number));
                    // The MD5 digest is read as a positive number and written in hex; BigInteger
                    // drops leading zeros, so a digest whose first byte is below 0x10 gives fewer
                    // than 32 characters.
                    profile.setImg(new BigInteger(1, md5.digest()).toString(16));
                    profile.setNumber(number);
                    // Server edit first, then store and cache, then the broadcast, all on the
                    // worker thread.
                    sendToServer(profile);
                    persist(profile);
                    broadcast(number, avatarFile(number).getAbsolutePath(), profile.getImg(), null);
                } catch (Exception e) {
                    Logger.error(TAG, "PROF_ILE avatar upload failed " + e.getMessage());
                }
            }
        });
    }

    /**
     * The profile and avatar from the contacts sync, linked to the contact.
     */
    @Override
    public void saveProfile(ZangiNumber number, Long contactId) {
        Profile profile = number.getProfile();
        // Number entries without a profile are skipped.
        if (profile == null) {
            return;
        }
        // The entry's number and contact id are written onto its profile before it is stored.
        profile.setNumber(number.getNumber());
        profile.setContExtId(contactId);
        persist(profile);
    }

    @Override
    public void saveProfiles(List<ZangiContact> contacts) {
        for (ZangiContact contact : contacts) {
            // Contacts without numbers are skipped; each number is saved on the caller's thread.
            if (contact.getNumbers() != null) {
                for (ZangiNumber number : contact.getNumbers()) {
                    saveProfile(number, contact.getExtId());
                }
            }
        }
    }

    /**
     * Downloads the stored profile's avatar of that number.
     */
    @Override
    public void loadAvatar(final String number) {
        final Profile profile = getProfileByNumber(number);
        // Only a number with a cached or stored profile is fetched, and download still needs that
        // profile to have a picture hash.
        if (profile != null) {
            updateProfile(profile, number, "avatar");
        }
    }

    /**
     * Fetches the user's profile from the server, keeps it and downloads its avatar.
     */
    @Override
    public void clearProfile(final String username) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ServiceResult<UserProfileObject> result = ZangiHttpService.getInstance().getProfile(username, false);
                // Runs on the worker; when the call fails, returns an error result or has an empty
                // body, nothing is stored.
                if (result != null && result.isOk() && result.getBody() != null) {
                    Profile profile = new Profile();
                    profile.setNumber(username);
                    profile.setFirstName(result.getBody().getFirstName());
                    profile.setLastName(result.getBody().getLastName());
                    profile.setImg(result.getBody().getImg());
                    // Stored before the download, so the profile is kept even if the picture fetch
                    // fails.
                    persist(profile);
                    download(profile, username);
                }
            }
        });
    }

    /**
     * New names of the user, kept and sent to the server.
     */
    @Override
    public void updateDisplayName(String username, String firstName, String lastName) {
        // getProfile may return a fresh profile, which persist then stores for the first time.
        final Profile profile = getProfile();
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        persist(profile);
        // The profile is kept locally at once; only the server call is queued.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                sendToServer(profile);
            }
        });
    }

    /**
     * The user's edited names and picture hash, kept and sent to the server.
     */
    @Override
    public void updateStatus(String firstName, String lastName, String img, boolean userInitiated) {
        final Profile profile = getProfile();
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        // The picture hash is replaced with the given value, null included; userInitiated is not
        // used.
        profile.setImg(img);
        persist(profile);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                sendToServer(profile);
            }
        });
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    /**
     * Keeps the profile; true when it was stored before.
     */
    @Override
    public boolean hasProfile(Profile profile) {
        // Checked before persist, because persist makes the profile stored in either case.
        boolean known = store.findProfile(profile.getNumber()) != null;
        persist(profile);
        return known;
    }

    /**
     * Whether the avatar file of that number is on disk.
     */
    @Override
    public boolean setAvatarVisible(String number, boolean visible) {
        // The visible flag is not used.
        return avatarFile(number).exists();
    }

    /**
     * Saves the user's profile; a profile without a picture removes the avatar here and on the
     * server.
     */
    @Override
    public void saveProfile(final Profile profile, final String number, String type) {
        profile.setNumber(number);
        persist(profile);
        // A null or empty hash counts as a removed picture, and the file is deleted on the
        // caller's thread before the server call is queued.
        final boolean deleted = profile.getImg() == null || profile.getImg().isEmpty();
        if (deleted) {
            avatarFile(number).delete();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                sendToServer(profile);
                // This broadcast carries no path but always carries the deleted flag and the
                // avatar type.
                broadcast(number, null, profile.getImg(), deleted);
            }
        });
    }

    /**
     * Takes the picked photo at path as the user's new picture, not yet uploaded:
     * PROFILE_PICTURE_DIR/temp/image.png, announced for the user's number.
     */
    @Override
    public void removeAvatar(String path) {
        try {
            // Each new pick overwrites the same fixed temp file.
            File temp = new File(StorageManager.PROFILE_PICTURE_DIR + "temp/image.png");
            copy(new FileInputStream(path), temp);
            // No hash and no deleted flag, so receivers get only the user's number and the temp
            // path.
            broadcast(myNumber(), temp.getAbsolutePath(), null, null);
        } catch (Exception e) {
            // A missing or unreadable source is logged and nothing is broadcast.
            Logger.error(TAG, "PROF_ILE photo not taken " + e.getMessage());
        }
    }

    /**
     * A private profile shows no picture: its avatar file is removed.
     */
    @Override
    public boolean setPrivate(String number, boolean isPrivate) {
        // Short-circuits: with isPrivate false the file is kept and false is returned; otherwise
        // the result is whether the delete succeeded, which is false when there was no file.
        return isPrivate && avatarFile(number).delete();
    }
}
