/*
 * Shows a conversation's image and video message files full screen, one per page, and lets the
 * user share or forward the file on the current page. onCreate takes the list from the intent in
 * one of two ways. In the shared-media case the list and start position come as extras. Otherwise
 * it loads the files for a jid from storage and starts on the page whose message id matches. It
 * then gives the list to MediaPagerAdapter, together with an ImageLoader that scales bitmaps and
 * falls back to a placeholder drawable. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, reloads the list when an update arrives for the same jid.
 */
package com.zalrebex.vauxtalk.mediabrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.mediabrowser.adapter.MediaPagerAdapter;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ApplicationGalleryBrowser extends AbstractZangiActivity {

    /**
     * Used as the log tag when a bitmap fails to load in processBitmap.
     */
    private static final String TAG = ApplicationGalleryBrowser.class.getCanonicalName();
    /**
     * Extras keys read only when the intent is not flagged as coming from shared media.
     */
    public static final String BUNDLE_MSG_ID = "message_id";
    public static final String BUNDLE_MSG_JID = "message_jid";

    /**
     * Set only in the storage branch of onCreate. In the shared-media branch it stays null, so
     * updateImageReceiver ignores every broadcast.
     */
    private String jid;

    /**
     * Static pointer to the live instance, set in onCreate and cleared in onDestroy.
     */
    public static ApplicationGalleryBrowser sInstance;
    private ViewPager viewPager;
    private MediaPagerAdapter adapter;
    List<ZangiMessageFile> zangiFiles;

    /**
     * Puts the file item and a title string resource id into an intent and shows
     * ForwardMessageFragment through the screen service. BaseFragmentActivity reads the same title
     * key for its action bar title when it hosts that fragment.
     */
    public void forwardMessageFromPhotoBrowser(ZangiMessageFile item) {
        Intent intent  = new Intent();
        intent.putExtra(AppConstants.forwardMessageObjectKey, item);
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        getScreenService().showFragment(ForwardMessageFragment.class, intent, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_application_gallery_browser);
        sInstance = this;
        // Start page. It stays 0 when no extra position is given or no message id matches.
        int index = 0;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        if (getIntent().getBooleanExtra(AppConstants.isFromSharedMediaKey, false)) {
            // Unchecked cast. The extra must hold a serializable List of message files.
            zangiFiles = (List<ZangiMessageFile>) getIntent().getExtras().getSerializable(AppConstants.zangiFileMessagesArrayKey);
            index = getIntent().getIntExtra(AppConstants.padgerAdapterPositionKey, index);
        } else {
            jid = getIntent().getStringExtra(BUNDLE_MSG_JID);
            String msgId = getIntent().getStringExtra(BUNDLE_MSG_ID);
            zangiFiles = NotificationController.getInstance2().getStorageService().getMessageFilesByJid(jid, true);
            // The loop has no break, so with duplicate ids the last match wins. For example, ids
            // [a, b, a] with msgId a give index 2.
            for (int i = 0; i < zangiFiles.size(); i++) {
                if (zangiFiles.get(i).getMsgId().equals(msgId))
                    index = i;
            }
        }

        viewPager = (ViewPager) findViewById(R.id.pager);

        adapter = new MediaPagerAdapter(this, zangiFiles);
        viewPager.setAdapter(adapter);
        // Called after setAdapter so that the position is checked against the adapter's count.
        viewPager.setCurrentItem(index);
        // ViewPager raises a limit below 1 to its default of 1, so one page on each side is still
        // kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setDrawingCacheEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                Logger.debug("FULL_SCREEN_VIEW_ACTIVITY", "!!!!!!!onPageScrolled");
            }

            @Override
            public void onPageSelected(int i) {
                Logger.debug("FULL_SCREEN_VIEW_ACTIVITY", "!!!!!!!onPageSelected" + " ============= " + i);
                // The adapter keeps one MediaController field, so any visible controller is hidden
                // when the page changes.
                adapter.hideMediaController(viewPager.getCurrentItem());
            }
        });

        // processBitmap receives the file path that MediaPagerAdapter passes to loadImage. If
        // scaling throws, it logs the error and decodes the placeholder drawable instead.
        ImageLoader imageLoader = new ImageLoader(getBaseContext(), false, true) {

            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageUtils.loadScaledBitmap((String) data, 0);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                    bitmap = BitmapFactory.decodeResource(ZangiApplication.getContext().getResources(), R.drawable.deletet_file);
                }
                return bitmap;
            }
        };
        adapter.setImageLoader(imageLoader);

        // Must stay paired with the unregisterReceiver call in onDestroy, or the receiver outlives
        // the activity.
        registerReceiver(updateImageReceiver, new IntentFilter("com.zalrebex.vauxtalk.XMPP_MESSAGES_UPDATE"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        sInstance = null;
        super.onDestroy();
        unregisterReceiver(updateImageReceiver);
    }

    /**
     * Acts only when the broadcast's jid extra equals this screen's jid. It reloads that jid's
     * files and pushes them to the adapter. Because the adapter's getItemPosition returns
     * POSITION_NONE, every page is rebuilt from the new list.
     */
    private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tmpJid = intent.getStringExtra("jid");
            if (ApplicationGalleryBrowser.this.jid != null && ApplicationGalleryBrowser.this.jid.equals(tmpJid)) {
                List<ZangiMessageFile> list = NotificationController.getInstance2().getStorageService().getMessageFilesByJid(ApplicationGalleryBrowser.this.jid, true);
                adapter.setItems(list);
                adapter.startUpdate(viewPager);
                viewPager.destroyDrawingCache();
                adapter.notifyDataSetChanged();
                viewPager.invalidate();
                viewPager.refreshDrawableState();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Share and forward both act on the item under viewPager's current position. Home closes
        // the screen. The superclass result is returned in every case.
        switch (item.getItemId()) {

            case R.id.share_dutton:
                shareFromPhotoBrowser(adapter.getItem(viewPager.getCurrentItem()).getFilePath());
                break;
            case R.id.forward_button:
                forwardMessageFromPhotoBrowser(adapter.getItem(viewPager.getCurrentItem()));
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void shareFromPhotoBrowser(String filePath) {
        Uri imageUri = Uri.fromFile(new File(filePath));
        Intent shareIntent = new Intent();
        // a single file is shared, so EXTRA_STREAM holds one Uri
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(imageUri.toString()).toLowerCase(Locale.US));
        shareIntent.setType(mimeType != null && mimeType.startsWith("video/") ? mimeType : "image/*");
        startActivity(Intent.createChooser(shareIntent, "Share images to.."));
    }
}
