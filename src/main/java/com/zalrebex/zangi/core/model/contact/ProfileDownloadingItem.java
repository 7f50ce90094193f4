/*
 * Extends DownloadItem with the Profile being fetched, the number of the user it belongs to, and
 * two caller-set flags, download and avatar, which both start false. It only stores values and has
 * no logic of its own.
 */
package com.zalrebex.zangi.core.model.contact;

import com.zalrebex.zangi.core.model.sticker.DownloadItem;

public class ProfileDownloadingItem extends DownloadItem {

    Profile profile;
    boolean download, avatar;
    String userNumber;

    public Profile getProfile() {
        return profile;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public boolean isAvatar() {
        return avatar;
    }

    public boolean isDownload() {
        return download;
    }

    public void setIsAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    public void setIsDownload(boolean download) {
        this.download = download;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

}
