/*
 * Shows file messages in a swipeable pager. It runs in one of two modes. Opened from shared media,
 * it takes the list and start position from intent extras. Otherwise it loads the chat's files
 * from storage, keeps those whose msgId contains message_id, and opens on the exact match. A dim
 * wake lock and keep-screen-on last from onCreate to onDestroy, and a receiver rebuilds the list
 * when messages for this chat are updated. Images load through an ImageLoader that scales bitmaps
 * and shows a placeholder on failure.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.WindowManager;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.adapter.PlayerPagerAdapter;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ZangiGalleryActivity extends ChatSubActivity {

    private static final String TAG = ZangiGalleryActivity.class.getCanonicalName();

    private PowerManager powerManager;
    /**
     * Acquired in onCreate and released in onDestroy; the two calls must stay paired.
     */
    private PowerManager.WakeLock wakeLock;
    private ViewPager mPager;
    private List<ZangiMessageFile> files;
    PlayerPagerAdapter mAdapter;
    private ImageLoader mFileImageLoader;
    /**
     * Set only in chat mode; it stays null when the gallery is opened from shared media.
     */
    private String jid;

    /**
     * Reloads the msgId-filtered subset of jid's file messages, as built in onCreate. The jid
     * compared is the chat jid that MessagingService puts in the broadcast under "jid".
     */
    private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageJid = intent.getStringExtra("jid");
            String msgId_ = getIntent().getStringExtra("message_id");
            // jid is not set when the gallery was opened from shared media
            if (jid != null && jid.equals(messageJid)) {
                int currentIndex = mPager.getCurrentItem();
                List<ZangiMessageFile> list = getStorageService().getMessageFilesByJid(jid, true);
                files = new ArrayList<>();
                for (ZangiMessageFile zmf : list) {
                    // This is a substring match, not an exact one. For example, a message_id of
                    // "m5" keeps both "m5" and "m50", just as onCreate does.
                    if (zmf.getMsgId().contains(msgId_)) {
                        files.add(zmf);
                    }
                }
                // The new list is handed to the adapter, and the pager is told to redraw so pages
                // rebuilt from it replace the old ones.
                mAdapter.setFiles(files);
                mAdapter.startUpdate(mPager);
                mPager.destroyDrawingCache();
                mAdapter.notifyDataSetChanged();
                mPager.invalidate();
                mPager.refreshDrawableState();
            }
        }
    };

    /**
     * Storage comes from the NotificationController singleton each time; nothing is cached here.
     */
    protected StorageService getStorageService() {
        return NotificationController.getInstance2().getStorageService();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale after a configuration change: the stored language code, or the
        // device language when the stored value is "default".
        String languageCode = NotificationController.getInstance2().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        if (!languageCode.equals("default")) {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), languageCode);
        } else {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        }
        // Both landscape and portrait notify the adapter so its pages are rebuilt for the new
        // size; any other orientation value skips it.
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            mAdapter.notifyDataSetChanged();
        } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed, and FLAG_KEEP_SCREEN_ON holds the
        // window awake alongside it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        wakeLock.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.zangi_gallery_activity);
        int aInt;
        String srt;
        // In shared-media mode, srt is "". The later length check then fails, and the pager opens
        // at the passed position, which defaults to 0.
        boolean booleanExtra = getIntent().getBooleanExtra(AppConstants.isFromSharedMediaKey, false);
        if (booleanExtra) {
            Bundle bundle = getIntent().getExtras();
            files = (List<ZangiMessageFile>) bundle.getSerializable(AppConstants.zangiFileMessagesArrayKey);
            aInt = getIntent().getIntExtra(AppConstants.padgerAdapterPositionKey, 0);
            srt = "";
        } else {
            jid = getIntent().getStringExtra("message_jid");
            String msgId_ = getIntent().getStringExtra("message_id");
            List<ZangiMessageFile> list = getStorageService().getMessageFilesByJid(jid, true);
            files = new ArrayList<>();
            for (ZangiMessageFile zmf : list) {
                if (zmf.getMsgId().contains(msgId_)) {
                    files.add(zmf);
                }
            }
            // srt is the target message id. For example, an id of "m5" (length 2) leads to the
            // search by exact id below, while an id of length 1 or less opens page 0.
            srt = msgId_;
            aInt = 0;
        }
        mPager = (ViewPager) findViewById(R.id.myfivepanelpager);
        mAdapter = new PlayerPagerAdapter(this, files, mPager);
        mPager.setAdapter(mAdapter);
        // ViewPager raises limits below 1 to 1, so an active AV session keeps one page per side
        // with drawing cache off. Otherwise it keeps 3 pages per side with cache on.
        if (AvSession.hasActiveSession()) {
            mPager.setOffscreenPageLimit(0);
            mPager.setDrawingCacheEnabled(false);
        } else {
            mPager.setOffscreenPageLimit(3);
            mPager.setDrawingCacheEnabled(true);
        }
        Logger.d(TAG, "!!!!!Page limit=" + mPager.getOffscreenPageLimit());

        if (srt.length() > 1) {
            for (ZangiMessageFile zmf : files) {
                // The first exact match sets the start page; if nothing matches, the pager stays
                // at 0.
                if (zmf.getMsgId().equals(srt)) {
                    int index = files.indexOf(zmf);
                    mPager.setCurrentItem(index);
                    break;
                }
            }
        } else {
            mPager.setCurrentItem(aInt);
        }
        mFileImageLoader = new ImageLoader(getBaseContext(), true, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap bitmap = null;
                try {
                    // data is a file path. On any exception, the deletet_file drawable is returned
                    // so the page still shows an image.
                    bitmap = ImageUtils.loadScaledBitmap((String) data, 0);
                } catch (Exception e) {
                    Logger.e(ZangiGalleryActivity.TAG, e.getMessage(), e);
                    bitmap = BitmapFactory.decodeResource(ZangiApplication.getContext().getResources(),
                            R.drawable.deletet_file);
                }
                return bitmap;
            }
        };
        mAdapter.setImageLoader(mFileImageLoader);
        // Registered last and unregistered in onDestroy; the receiver rebuilds the list only when
        // the broadcast's jid matches this chat.
        registerReceiver(updateImageReceiver, new IntentFilter("com.zalrebex.vauxtalk.XMPP_MESSAGES_UPDATE"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Teardown clears the shared image cache, releases the adapter, and pauses it if still
        // playing. It then drops the wake lock and screen-on flag, and unregisters the receiver.
        super.onDestroy();
        if (ImageLoader.getMemoryCache() != null) {
            ImageLoader.getMemoryCache().clearCache();
        }
        mAdapter.release();
        if (mAdapter.isPlaying()) {
            mAdapter.pause();
        }
        wakeLock.release();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceiver(updateImageReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the activity leaves the foreground.
        mAdapter.pause();
    }

    @Override
    public void onTrimMemory(int level) {
        // At every trim level, the shared image cache is cleared and the pager drops views still
        // animating out.
        super.onTrimMemory(level);
        Logger.d(TAG, "!!!!!!!!TRIM ON LOW MEMORY!!!!!!!!");
        if (ImageLoader.getMemoryCache() != null) {
            ImageLoader.getMemoryCache().clearCache();
        }
        mPager.clearDisappearingChildren();
    }
}
