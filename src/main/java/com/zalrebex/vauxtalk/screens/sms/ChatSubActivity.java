package com.zalrebex.vauxtalk.screens.sms;

import android.app.Activity;
import android.os.Bundle;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.zangi.core.service.StickerService;

/**
 * Base of the screens a conversation opens above itself (camera capture, map, media pager,
 * sticker store). The one open is kept in sInstance, so that starting another conversation can
 * close it.
 */
public class ChatSubActivity extends AbstractZangiActivity {

    public static Activity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    protected StickerService getZangiStickerService() {
        return NotificationController.getInstance2().getStickerService();
    }
}
