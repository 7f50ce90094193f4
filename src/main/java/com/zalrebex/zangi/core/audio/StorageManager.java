/*
 * Acts as the app's single storage front: each contact, message, profile, recent-call and settings
 * request is passed to one of five store objects. Those stores are built from the application
 * context when an instance is created. The constructor sets the inherited context and then creates
 * the external folders, so the directory constants point at folders that exist once an instance
 * has been built. Beyond passing calls through, it downloads and caches map images for location
 * messages, reads settings and inserts or updates them, and resets sync state when the signed-in
 * identity changes. isAvailable and isEnabled log a start or stop message and both return true;
 * isEnabled first closes the shared database helper.
 */
package com.zalrebex.zangi.core.audio;

import android.os.Environment;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.db.AppDatabaseHelper;
import com.zalrebex.zangi.core.database.ContactStore;
import com.zalrebex.zangi.core.database.ConversationDao;
import com.zalrebex.zangi.core.database.ProfileStore;
import com.zalrebex.zangi.core.database.RecentCallStore;
import com.zalrebex.zangi.core.database.SettingsStore;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.SmsSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.util.ByteArrayBuffer;

public class StorageManager extends CoreServiceBase implements StorageService {
    /**
     * Each directory is a string built on the external storage root. STICKERS_DIR and
     * STICKER_IMAGES_DIR resolve to the same path, and the backgrounds, stickers and thumbs
     * folders nest under IMAGES_DIR.
     */
    public static final String APP_ROOT_DIR = Environment.getExternalStorageDirectory() + "/chatapp";
    /**
     * The trailing slash lets callers append a file name directly, as saveLocationImage does with
     * TEMP_DIR + msgId + ".png".
     */
    public static final String TEMP_DIR = APP_ROOT_DIR + "/.temp/";
    public static final String FILES_DIR = APP_ROOT_DIR + "/ChatApp Files/";
    public static final String STICKERS_DIR = APP_ROOT_DIR + "/.stickers/";
    public static final String AUDIO_RECORD_DIR = APP_ROOT_DIR + "/.audiorecord/";
    public static final String LINK_THUMBS_DIR = APP_ROOT_DIR + "/.linktumb/";
    public static final String PROFILE_PICTURE_DIR = APP_ROOT_DIR + "/.profilepicture/";
    public static final String STICKER_IMAGES_DIR = APP_ROOT_DIR + "/.stickers/";
    public static final String IMAGES_DIR = APP_ROOT_DIR + "/.images/";
    public static final String BACKGROUNDS_DIR = APP_ROOT_DIR + "/.images/.backgrounds/";
    public static final String IMAGE_STICKERS_DIR = APP_ROOT_DIR + "/.images/.stickers/";
    public static final String BACKGROUND_THUMBS_DIR = APP_ROOT_DIR + "/.images/.backgrounds/.thumbs/";
    private static final String CLASS_TAG = StorageManager.class.getCanonicalName();

    @SuppressWarnings("unused")
    private final String appDataDir = ZangiApplication.getContext().getFilesDir().getParent();
    /**
     * Field initializers run before the constructor body, so the application context must already
     * be available when a StorageManager is created; each store gets that same context.
     */
    private ContactStore contactStorage = new ContactStore(ZangiApplication.getContext());
    private ProfileStore profileStorage = new ProfileStore(ZangiApplication.getContext());
    private ConversationDao messageStorage = new ConversationDao(ZangiApplication.getContext());
    private RecentCallStore recentStorage = new RecentCallStore(ZangiApplication.getContext());
    private SettingsStore miscStorage = new SettingsStore(ZangiApplication.getContext());

    /**
     * Sets the context inherited from CoreServiceBase, then creates the app directories through
     * initialize.
     */
    public StorageManager() {
        this.context = ZangiApplication.getContext();
        this.initialize();
    }

    @Override
    public ZangiContact getContactById(Long id) {
        // id.longValue() unboxes, so a null id throws NullPointerException before the store is
        // reached.
        return this.contactStorage.getContactById(id.longValue());
    }

    @Override
    public ZangiContact getContactByNumber(String number) {
        return this.contactStorage.getContactByNumber(number);
    }

    @Override
    public List<ZangiContact> getContacts() {
        return this.contactStorage.getAllContacts();
    }

    @Override
    public List<ZangiMessage> getMessages(String jid, int limit, int offset) {
        Logger.debug(CLASS_TAG, "!!!!!getConversation jid=" + jid);
        return this.messageStorage.getMessagesPage(jid,limit,offset);
    }

    @Override
    public List<ZangiMessage> getMessagesBefore(String jid, int limit, int offset, long msgId) {
        Logger.debug(CLASS_TAG,"!!!!!getConversation jid=" +jid + " msgId = " + msgId);
        return this.messageStorage.getMessagesFromId(jid,limit,offset,msgId);
    }

    @Override
    public List<ZangiMessageFile> getMessageFiles(String jid, String filter, int ... types) {
        // types is a varargs array; calling with no types passes an empty array, not null.
        return this.messageStorage.getFileMessagesOfTypes(jid,filter,types);
    }

    @Override
    public List<ZangiMessageFile> getMessageFilesByJid(String jid, boolean flag) {
        return this.messageStorage.getFileMessagesForChat(jid,flag);
    }

    @Override
    public TreeSet<ZangiContact> getContactSet(int status) {
        return this.contactStorage.getContactsByZangiStatus(status);
    }

    @Override
    public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter) {
        return this.contactStorage.getFavoriteNumbers(filter);
    }

    /**
     * updateProfile, saveProfile and getProfile synchronize on this instance, so those three
     * profile calls never overlap each other; getAllProfiles and searchProfiles do not take that
     * lock.
     */
    @Override
    public synchronized void updateProfile(Profile profile, String key) {
        this.profileStorage.updateProfile(profile,key);
    }

    @Override
    public void deleteContact(ZangiContact contact) {
        this.contactStorage.deleteContact(contact);
    }

    @Override
    public void updateContact(ZangiContact contact, boolean flag) {
        this.contactStorage.updateContact(contact,flag);
    }

    @Override
    public void insertNumber(ZangiNumber number) {
        this.contactStorage.insertNumber(number);
    }

    @Override
    public void addRecentCall(RecentCall recentCall) {
        this.recentStorage.saveRecentCall(recentCall);
    }

    @Override
    public void insertMessage(ZangiMessage message) {
        this.messageStorage.saveMessage(message);
    }

    @Override
    public void markSeen(String first, String second) {
        this.messageStorage.markSeen(first,second);
    }

    @Override
    public void insertContacts(Collection<ZangiContact> contacts, boolean flag) {
        this.contactStorage.insertContacts(contacts,flag);
    }

    @Override
    public boolean insertMessageRecord(SmsSession session) {
        // Stores the session as the chat's settings record and returns the boolean from
        // saveChatSettings unchanged.
        return  this.messageStorage.saveChatSettings(session);
    }

    @Override
    public ZangiContact getContactByExtId(Long id) {
        // Same unboxing as getContactById: a null id throws before the lookup.
        return this.contactStorage.getContactByExtId(id.longValue());
    }

    @Override
    public ZangiNumber getNumber(String number) {
        return this.contactStorage.getNumberByDisplayNumber(number);
    }

    @Override
    public List<ZangiContact> getZangiContacts() {
        return this.contactStorage.getZangiContacts();
    }

    @Override
    public List<ZangiNumber> getNumbers(ContactFilter filter) {
        return this.contactStorage.getNumbers(filter);
    }

    @Override
    public synchronized void saveProfile(Profile profile, String key) {
        Logger.info(CLASS_TAG, "PROF_ILE saveUserProfileValues = " + key);
        this.profileStorage.saveProfile(profile,key);
    }

    @Override
    public void updateNumbers(ZangiContact contact, boolean flag) {
        // Delegates to replaceNumbers, handing over the contact whose numbers are replaced, with
        // flag passed through.
        this.contactStorage.replaceNumbers(contact,flag);
    }

    @Override
    public void updateNumber(ZangiNumber number) {
        this.contactStorage.updateNumber(number);
    }

    @Override
    public void markSeenDelivered(String first, String second) {
        this.messageStorage.markSeenDelivered(first,second);
    }

    // Downloads a static map image for a location message and caches it in TEMP_DIR.
    @Override
    public boolean saveLocationImage(ZangiMessage message) {
        // Stays false unless the download finishes and the bytes are written, so a cached file
        // that is already present also yields false.
        boolean saved = false;

        // The message id becomes the file name, so there is one cached image per location message.
        String path = TEMP_DIR + message.getMsgId() + ".png";
        File file = new File(path);
        if(!file.exists()) {
            try {
                // Rejects ids such as "../x" whose canonical path escapes TEMP_DIR, before any
                // network request is made.
                if (!isInsideDirectory(file, TEMP_DIR)) {
                    Logger.error(CLASS_TAG, "Invalid message id for map image: " + message.getMsgId());
                    return false;
                }
                StringBuffer urlBuffer = new StringBuffer();
                urlBuffer.append("http://maps.googleapis.com/maps/api/staticmap?markers=");
                // The marker value is the message info split at its last '*': for "a*b", a and b
                // are joined as "a,b". Info without '*' makes substring(0, -1) throw
                // StringIndexOutOfBoundsException, which neither catch below handles.
                urlBuffer.append(message.getMsgInfo().substring(0, message.getMsgInfo().lastIndexOf("*")))
                        .append(",")
                        .append(message.getMsgInfo().substring(message.getMsgInfo().lastIndexOf("*") + 1))
                        .append("&zoom=13&size=200x200&sensor=false");
                URL url = new URL(urlBuffer.toString());
                URLConnection connection = url.openConnection();
                InputStream inputStream = null;
                try {
                    inputStream = connection.getInputStream();
                    BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
                    // Starts at 50 bytes and grows as bytes are appended, so the whole response is
                    // held in memory before anything is written.
                    ByteArrayBuffer data = new ByteArrayBuffer(50);

                    while(true) {
                        int read;
                        // Reads one byte at a time; end of stream (-1) is the only exit that
                        // writes the file and sets saved.
                        if((read = bufferedStream.read()) == -1) {
                            // A read failure midway never reaches this point, so no file is
                            // created for an interrupted download.
                            file.createNewFile();
                            FileOutputStream outputStream = new FileOutputStream(path);
                            try {
                                outputStream.write(data.toByteArray());
                            } finally {
                                outputStream.close();
                            }
                            saved = true;
                            break;
                        }

                        data.append((byte)read);
                    }
                } finally {
                    // Closes the input and, for HTTP connections, disconnects, whether the loop
                    // completes or throws.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }
            } catch (FileNotFoundException e) {
                // Both catch paths log and fall through with saved still false; this also covers
                // an IOException from canonicalizing paths in isInsideDirectory.
                Logger.error(CLASS_TAG, e.getMessage());
            } catch (IOException e) {
                Logger.error(CLASS_TAG, e.getMessage());
            }
        }

        return saved;
    }

    /**
     * Both paths are canonicalized so ".." segments and symlinks are resolved first. Appending
     * File.separator keeps a sibling such as "/.temp2/x" from matching the prefix "/.temp".
     */
    private static boolean isInsideDirectory(File file, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = this.miscStorage.getValue(key);
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a stored "yes"
        // reads as false, not as defaultValue; the default applies only when the key is absent.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    @Override
    public void updateMessage(ZangiMessage message) {
        this.messageStorage.updateMessage(message);
    }

    @Override
    public void deleteContact(Long id) {
        this.contactStorage.deleteContactById(id);
    }

    @Override
    public void putString(String key, String value) {
        // Updates an existing key and inserts a missing one, so a key is written once and then
        // updated in place.
        if(this.miscStorage.getValue(key) != null) {
            this.miscStorage.updateValue(key,value);
        } else {
            this.miscStorage.insertValue(key,value);
        }

    }

    @Override
    public boolean isAvailable() {
        // A display name that differs from the last stored username counts as a change of account.
        // The missed-calls counter is zeroed, both sync flags are cleared, and the new name is
        // recorded so the next call takes the else branch. With the same identity only the syncing
        // flag is reset.
        String displayName = this.getNetworkEngine().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String lastUsername = this.getNetworkEngine().getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        if(!displayName.equals(lastUsername)) {
            this.getNetworkEngine().setInt(AppConstants.missedCallsTitle, 0);
            this.getNetworkEngine().setBoolean(AppConstants.syncDoneKey, false, true);
            this.getNetworkEngine().setBoolean(AppConstants.syncingKey, false, true);
            this.getNetworkEngine().setString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", displayName, true);
        } else {
            this.getNetworkEngine().setBoolean(AppConstants.syncingKey, false, true);
        }

        Logger.info(CLASS_TAG, "starting...");
        return true;
    }

    @Override
    public String getSetting(String key, String defaultValue) {
        // Unlike getBoolean, the stored string is returned as is; defaultValue replaces only a
        // missing key.
        String value = this.miscStorage.getValue(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public List<ZangiMessage> getUndeliveredMessages(String jid) {
        return this.messageStorage.getUndeliveredMessages(jid);
    }

    @Override
    public boolean isEnabled() {
        Logger.info(CLASS_TAG, "stopping...");
        // Closes the shared AppDatabaseHelper instance for this context before reporting true.
        AppDatabaseHelper.getInstance(this.context).close();
        return true;
    }

    @Override
    public SmsConversation getConversation(String jid) {
        return this.messageStorage.getConversationWith(jid);
    }

    @Override
    public void deleteAllContacts() {
        this.contactStorage.deleteAll();
    }

    @Override
    public List<ZangiMessage> getPendingMessages() {
        return this.messageStorage.getPendingMessages();
    }

    @Override
    public void markDelivered(String msgId) {
        this.messageStorage.markDelivered(msgId);
    }

    @Override
    public List<SmsConversation> getConversations() {
        return this.messageStorage.getConversationHistoryList();
    }

    @Override
    public List<ZangiMessage> searchMessages(String text) {
        return this.messageStorage.searchMessages(text);
    }

    @Override
    public List<ZangiMessage> getUnseenIncoming(String jid) {
        return this.messageStorage.getUnseenIncoming(jid);
    }

    @Override
    public SmsConversation getLastConversation() {
        return this.messageStorage.getLastConversation();
    }

    @Override
    public List<ZangiMessage> getOutgoingMessages(String jid) {
        return this.messageStorage.getUnreadIncoming(jid);
    }

    @Override
    public int getUnreadCount() {
        return this.messageStorage.getUnreadCount();
    }

    @Override
    public void markAllRead(String jid) {
        this.messageStorage.markAllReadFrom(jid);
    }

    @Override
    public void clearMessageCache() {
        this.messageStorage.clearAll();

    }

    @Override
    public void deleteChat(String jid) {
        this.messageStorage.deleteChat(jid);
    }

    @Override
    public void clearRecentCalls() {
        this.recentStorage.clearAll();
    }

    @Override
    public void deleteMessage(String msgId) {
        this.messageStorage.deleteMessage(msgId);
    }

    @Override
    public List<RecentCall> getRecentCalls() {
        return this.recentStorage.getRecentCalls();
    }

    @Override
    public void removeRecentCall(String number) {
        this.recentStorage.deleteByE164Number(number);
    }

    @Override
    public RecentCall getRecentByJid(String number) {
        return this.recentStorage.findByE164Number(number);
    }

    @Override
    public List<RecentCall> getMissedCalls() {
        return this.recentStorage.getMissedCalls();
    }

    @Override
    public ZangiMessage getMessageById(String msgId) {
        return this.messageStorage.getMessageById(msgId);
    }

    @Override
    public List<Profile> getAllProfiles() {
        return this.profileStorage.getAllProfiles();
    }

    @Override
    public SmsConversation getConversationByJid(String jid) {
        return this.messageStorage.getGroupChat(jid);
    }

    @Override
    public SmsSession getMessageRecord(String jid) {
        return this.messageStorage.getChatSettings(jid);
    }


    @Override
    public int getMessageCount(String jid) {
        return this.messageStorage.getUnreadCountFrom(jid);
    }

    @Override
    public synchronized Profile getProfile(String key) {
        return this.profileStorage.findProfile(key);
    }

    @Override
    public Map<Long, Profile> searchProfiles(String fields) {
        return this.profileStorage.findProfilesByName(fields);
    }

    public void initialize() {
        // Runs from the constructor to create the external folders; being public, it can also be
        // called again later.
        ImageUtils.createAppDirectories();
    }
}
