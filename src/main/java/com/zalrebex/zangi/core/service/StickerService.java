/*
 * Sticker packs and stickers. Packs are Bucket rows that can be added, updated, removed and
 * checked for install. The interface also covers sticker downloads, URLs and local files, recent
 * stickers, and a pack info fetch that returns a ServiceResult.
 */
package com.zalrebex.zangi.core.service;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.sticker.Bucket;
import com.zalrebex.zangi.core.model.sticker.BucketBox;
import com.zalrebex.zangi.core.model.sticker.DownloadItem;
import com.zalrebex.zangi.core.model.sticker.StickerRequest;
import com.zalrebex.zangi.core.audio.StickerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface StickerService extends ServiceState {

    /**
     * Packs are Bucket objects, also looked up singly by int id.
     */
    public List<Bucket> getStickerPacks();

    public Bucket getStickerPack(int id);

    public void addStickerPack(Bucket item);

    /**
     * Rewrites the stored pack row (found by its id): title, folder, downloaded, shown, order.
     */
    void updateBucket(Bucket item);

    ArrayList<StickerRequest> getStickers();

    /**
     * shouldRename is passed along with the sticker to the update.
     */
    void updateSticker(StickerRequest sticker, boolean shouldRename);

    void downloadStickers(String pack, String resource, String id);

    boolean isStickerDownloaded(String code);

    void removeStickerPack(Bucket item);

    boolean isStickerPackInstalled(String stickerUrl);

    /**
     * Takes an Activity and a list position, and the isNewVersion flag is a String.
     */
    void downloadStickerPackAsync(String stickerUrl, String isNewVersion, String typeName, int position, Activity fragment);

    String getStickerIconUrl(String stickerUrl);

    String getStickerUrl(String num);

    List<BucketBox> getStickerItems(int index);

    /**
     * Thumbnail and full file are both resolved from the sticker URL with the given context.
     */
    File getStickerThumbnail(String stickerUrl, Context context2);

    File getStickerFile(String stickerUrl, Context context2);

    /**
     * Returns the nested StickerManager.StickerPath type for a pack.
     */
    StickerManager.StickerPath getStickerCallback(String pack);

    String getStickerPackName(String stickerUrl);

    String getStickerPreviewUrl(String id);

    ArrayList<DownloadItem> getRecentStickers();

    /**
     * Returns the result directly, unlike downloadStickerPackAsync.
     */
    public ServiceResult<StickersServiceResultItem> fetchStickerPackInfo(String pack);
}
