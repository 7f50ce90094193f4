/*
 * Profile storage and updates. It covers the user's own profile, other users' profiles by number,
 * name or username, and avatars and privacy flags by jid. It also handles bulk saving from
 * contacts and cache clearing.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

public interface ProfileService extends ServiceState {

    public Profile getProfile();

    /**
     * updateProfileFull takes the same arguments plus a status.
     */
    public void updateProfile(Profile profile, String avatarPath, String jid);

    void updateProfileFull(Profile profile, String avatarPath, String jid, String status);

    /**
     * This overload saves from a number and contact id, while the one below uses a Profile,
     * account id and username.
     */
    public void saveProfile(ZangiNumber number, Long contactId);

    void loadAvatar(String jid);

    Profile getProfileByNumber(String number);

    Profile getProfileByName(String displayName);

    void clearProfile(String username);

    /**
     * putProfile and clearProfile are keyed by username.
     */
    void putProfile(String username, Profile profile);

    void updateDisplayName(String username, String firstName, String lastName);

    /**
     * The user's own names and picture hash; userInitiated separates changes made by the user.
     */
    void updateStatus(String firstName, String lastName, String img, boolean userInitiated);

    void saveProfiles(List<ZangiContact> contacts);

    boolean hasProfile(Profile profile);

    /**
     * Returns a boolean result for the change, as setPrivate does.
     */
    boolean setAvatarVisible(String jid, boolean visible);

    void clearCache();

    void saveProfile(Profile profile, String accountId, String username);

    void removeAvatar(String path);

    boolean setPrivate(String jid, boolean isPrivate);
}
