/*
 * Jackson-mapped body of the sticker store reply, grouping three lists: tab entries as
 * StickersTabInfoItem, and banners and packs, both as StickerListItem. Any list missing from the
 * reply stays null, since no field is given a starting value.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * The sticker store page: tabs, banners and packs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickersServiceResultItem {
    private List<StickersTabInfoItem> tabInfo;
    /**
     * Banners reuse StickerListItem, so a banner carries the same id, price and ownership flags as
     * a listed pack.
     */
    private List<StickerListItem> banners;
    private List<StickerListItem> stickers;

    public StickersServiceResultItem() {
    }

    public List<StickersTabInfoItem> getTabInfo() {
        return tabInfo;
    }

    public void setTabInfo(List<StickersTabInfoItem> tabInfo) {
        this.tabInfo = tabInfo;
    }

    public List<StickerListItem> getBanners() {
        return banners;
    }

    public void setBanners(List<StickerListItem> banners) {
        this.banners = banners;
    }

    public List<StickerListItem> getStickers() {
        return stickers;
    }

    public void setStickers(List<StickerListItem> stickers) {
        this.stickers = stickers;
    }
}
