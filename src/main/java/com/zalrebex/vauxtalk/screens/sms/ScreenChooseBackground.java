/*
 * Lets the user pick a chat background, either app-wide or for one contact passed in the launching
 * intent's extras. The grid shows thumbnails from the thumbs folder. While online, two broadcast
 * receivers registered in onResume run a version check against a stored value, start a thumbnail
 * download through the connection service and refill the grid when files arrive. Gallery picks
 * come back through onActivityResult, which scales the image and saves it into the backgrounds
 * folders. Each choice ends in changeBackground, which stores it as a session record for a contact
 * or as a setting otherwise, then closes the screen.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.adapter.BackgroundGridViewAdapter;
import com.zalrebex.vauxtalk.model.ImageItem;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.model.sms.SmsSession;
import com.zalrebex.zangi.core.service.ConnectionService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.c.a.v;
import com.c.a.x;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ScreenChooseBackground extends AppCompatActivity {

    private static final String TAG = ScreenChooseBackground.class.getCanonicalName();
    /**
     * Request code for the pre-KitKat ACTION_GET_CONTENT chooser; onActivityResult resolves the
     * URI it returns with a MediaStore DATA query.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int ACTION_TAKE_PHOTO_S = 2;
    /**
     * Request code for the KitKat-and-later ACTION_OPEN_DOCUMENT picker; its document URI is
     * turned into a file path by ImageUtils.getPathFromUri instead of a MediaStore query.
     */
    private static final int GALLERY_KITKAT_INTENT_CALLED = 21233;
    /**
     * Holds the picked source file first, then the saved scaled copy. changeBackground resets it
     * to empty so the final check in onActivityResult does not fire again with an old path.
     */
    private String mCurrentPhotoPath;
    private RelativeLayout openGallery;
    private RelativeLayout defaultBg;
    private FrameLayout progressLayout;
    private BroadcastReceiver downloadCompeteReceiver;
    private BroadcastReceiver backgroundVersionReceiver;
    /**
     * Null or empty means the app-wide default is being edited. Otherwise onCreate rewrites it
     * into the jid form, which then keys the contact's SmsSession record.
     */
    private String userJid;
    /**
     * Taken from the NotificationController singleton when the activity is constructed. onCreate
     * disconnects it when online, and the version receiver sets its host to the density folder and
     * connects it.
     */
    private ConnectionService mZangiBackgroundService = NotificationController.getInstance2().getDataService();

    GridView gridView;
    /**
     * This list is passed to the grid adapter, and the click listener reads labels from it by
     * position. Its order must therefore match what the grid shows.
     */
    ArrayList<ImageItem> gridArray = new ArrayList<ImageItem>();
    BackgroundGridViewAdapter customGridAdapter;
    Intent intent = new Intent("send_new_background");

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Per-contact choices are stored as an SmsSession record (background holds the name, jid
     * the chat); otherwise the name is written under DEFAULT_BACKGROUND_PATH. The path is then
     * reset to empty, so a later onActivityResult reapplies nothing, and the screen closes.
     */
    private void changeBackground(String name) {
        // Clears the image memory cache so a cached bitmap of the previous background is not
        // reused.
        if (ImageLoader.getMemoryCache() != null)
            ImageLoader.getMemoryCache().clearCache();
        // An empty name, as sent by the default button, is stored the same way. It becomes an
        // empty background for the contact or an empty default path.
        if (userJid != null && userJid.length() > 0) {
            SmsSession session = new SmsSession();
            session.setBackground(name);
            session.setJid(userJid);
            NotificationController.getInstance2().getStorageService().insertMessageRecord(session);
        } else {
            StorageService storageService = NotificationController.getInstance2().getStorageService();
            storageService.putString("DEFAULT_BACKGROUND_PATH", name);
        }
        Logger.d(TAG, "!!!!!Change Background to " + name);
        mCurrentPhotoPath = "";
        this.finish();
        v.a("Change background", x.Info);
    }

    private void galleryButtonHandler() {
        // Below API 19 the generic content chooser is used. From KitKat on, the document picker is
        // used, with CATEGORY_OPENABLE so only openable streams are offered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(i, "select_picture"), RESULT_LOAD_IMAGE);
        } else {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(i, GALLERY_KITKAT_INTENT_CALLED);
        }
    }

    protected StorageService getStorageService() {
        return NotificationController.getInstance2().getStorageService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result skips picking and saving, but the final check after this block still
        // runs.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_KITKAT_INTENT_CALLED && data != null) {
                Uri returnUri = data.getData();
                String testPath = ImageUtils.getPathFromUri(getApplicationContext(), returnUri);
                mCurrentPhotoPath = testPath;
                Logger.d(TAG, "!!!!!GALLERY_KITKAT_INTENT_CALLED testPath=" + testPath);
            } else if (requestCode == RESULT_LOAD_IMAGE && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                        // Only the first column name is resolved by getColumnIndex. A missing
                        // column (-1) or an empty cursor leaves the path unchanged.
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            mCurrentPhotoPath = cursor.getString(columnIndex);
                            Logger.d(TAG, "!!!!!ImageColumns DATA=" + cursor.getString(1));
                        }
                    } finally {
                        // The cursor is closed whether or not a row was read.
                        cursor.close();
                    }
                }
            }

            // Runs only if a branch above produced a non-empty path. The source image is then
            // rescaled and copied into the app's background folders, so the stored value points to
            // the app's own copy.
            if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {
                // The file name comes from configuration with "customBackground" as the fallback,
                // for example "customBackground.jpg". A per-contact pick appends the contact's jid,
                // so only a new pick for the same target overwrites its previous custom background.
                String picName = NotificationController.getInstance2().getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "customBackground")
                        + (userJid != null && userJid.length() > 0 ? "_" + userJid : "") + ".jpg";
                File file = new File(StorageManager.BACKGROUNDS_DIR + picName);
                try {
                    WindowManager window = (WindowManager) ZangiMainApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = window.getDefaultDisplay();
                    int screenHeight = display.getHeight();
                    Bitmap orIlim;
                    Bitmap thumbIlim;
                    // The size passed is the screen height capped at 1636. A display 1920 pixels
                    // tall gives 1636; one 1280 pixels tall gives 1280.
                    orIlim =  ImageUtils.loadScaledBitmap(mCurrentPhotoPath, Math.min(1636, screenHeight));
                    thumbIlim = ImageUtils.loadScaledBitmap(mCurrentPhotoPath, Math.min(1636, screenHeight));

                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }
                    // The thumbnail goes to the thumbs folder, which the grid lists on later
                    // visits. The full image goes to the density subfolder, and that full-size
                    // path is what changeBackground then stores.
                    ImageUtils.saveBitmap(StorageManager.BACKGROUND_THUMBS_DIR + picName, thumbIlim);
                    ImageUtils.saveBitmap(StorageManager.BACKGROUNDS_DIR + ImageUtils.getDensityFolderName() + "/" + picName, orIlim);
                    mCurrentPhotoPath = StorageManager.BACKGROUNDS_DIR + ImageUtils.getDensityFolderName() + "/" + picName;

                } catch (IOException ex) {
                    // If a write fails, the error is logged and mCurrentPhotoPath still holds the
                    // source path, so the source path is applied instead.
                    Logger.e(TAG, ex.getMessage());
                }
            }
        }
        // This sits outside the RESULT_OK check, so it applies any path left non-empty. After a
        // successful changeBackground the path is empty.
        if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0)
            changeBackground(mCurrentPhotoPath);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_choose_background);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.chat_bg);
        // The stored setting wins. Without it the configured default is used, and without that
        // "a007.jpg". The result is passed to the adapter as the current background name when no
        // contact record applies.
        final String defaultPath = NotificationController.getInstance2().getStorageService().getSetting("DEFAULT_BACKGROUND_PATH", NotificationController.getInstance2().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a007.jpg"));

        Bundle bundle = getIntent().getExtras();
        // The extra is reduced to digits by PhoneNumberUtils, with the configured zip-code setting
        // as the second argument, and then gets the "@msg.chat.example" suffix. This matches the
        // jid under which changeBackground writes the contact's SmsSession.
        userJid = bundle.getString(AppConstants.userIndividualBackgroundKey);
        if (userJid != null && userJid.length() > 0) {
            String default_cod = NotificationController.getInstance2().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
            userJid = PhoneNumberUtils.getNumberDigits(userJid, default_cod) + "@msg.chat.example";
        }

        openGallery = (RelativeLayout) findViewById(R.id.open_gallery);
        defaultBg = (RelativeLayout) findViewById(R.id.default_bg);
        progressLayout = (FrameLayout) findViewById(R.id.progress_layout);
        // When online, the progress overlay stays visible until one of the receivers below hides
        // it.
        progressLayout.setVisibility(View.VISIBLE);
        gridView = (GridView) findViewById(R.id.choose_background_grid_view);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Thumbnails decode at 1/16 of each dimension, so a 1600x1600 file becomes 100x100. This
        // keeps a grid of many images small in memory.
        options.inSampleSize = 16;
        // When online, the grid is filled later by the receivers. When offline, it is filled at
        // once from thumbnails already on disk, skipping folders and files that are not .jpg.
        if (NotificationController.getInstance2().getMediaService().isOnline()) {
            mZangiBackgroundService.disconnect();
        } else {
            progressLayout.setVisibility(View.GONE);
            File baseFolder = new File(StorageManager.BACKGROUND_THUMBS_DIR);
            if (baseFolder.exists() && baseFolder.listFiles().length > 0) {
                for (File file_item : baseFolder.listFiles()) {
                    if (file_item.isDirectory() || !file_item.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
                        continue;
                    }
                    gridArray.add(new ImageItem(BitmapFactory.decodeFile(file_item.getAbsolutePath(), options), file_item.getName()));
                    gridView.setAdapter(customGridAdapter);
                }
            }
        }
        // A contact with a saved session shows that session's background as current. Otherwise,
        // and in the app-wide case, the default path is used.
        if (userJid != null && userJid.length() > 0) {
            SmsSession session = getStorageService().getMessageRecord(userJid);
            if (session != null)
                customGridAdapter = new BackgroundGridViewAdapter(this, R.layout.row_background_grid, gridArray, session.getBackground());
            else
                customGridAdapter = new BackgroundGridViewAdapter(this, R.layout.row_background_grid, gridArray, defaultPath);
        } else {
            customGridAdapter = new BackgroundGridViewAdapter(this, R.layout.row_background_grid, gridArray, defaultPath);
        }
        gridView.setAdapter(customGridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String theKey = gridArray.get(position).getLabel();
                // The label is the thumbnail's file name, so a grid pick stores a bare file name,
                // while a gallery pick stores a full path.
                changeBackground(gridArray.get(position).getLabel());
            }
        });

        openGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryButtonHandler();
            }
        });

        defaultBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBackground("");
            }
        });

        // Fired when thumbnail downloads complete. It hides the progress overlay and appends every
        // .jpg in the thumbs folder to the grid list.
        downloadCompeteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressLayout.setVisibility(View.GONE);
                File baseFolder = new File(StorageManager.BACKGROUND_THUMBS_DIR);
                if (baseFolder.exists() && baseFolder.listFiles().length > 0) {
                    for (File file_item : baseFolder.listFiles()) {
                        if (file_item.isDirectory() || !file_item.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
                            continue;
                        }
                        gridArray.add(new ImageItem(BitmapFactory.decodeFile(file_item.getAbsolutePath(), options), file_item.getName()));
                        gridView.setAdapter(customGridAdapter);
                    }
                }
            }
        };

        // Handles the server's background version. If it equals the stored local version (default
        // "-1"), existing thumbnails are shown, or a download starts when the folder is empty. If
        // it differs, the new version is saved and a download starts against the density folder.
        backgroundVersionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressLayout.setVisibility(View.GONE);
                String versionValue = intent.getStringExtra(AppConstants.backgroundsVersionValueKey);
                String localeVersionValue = NotificationController.getInstance2().getConfigurationService().getString(AppConstants.backgroundsVersionLocaleValueKey, "-1");
                if (versionValue.equals(localeVersionValue)) {
                    File baseFolder = new File(StorageManager.BACKGROUND_THUMBS_DIR);
                    if (!baseFolder.exists() || baseFolder.listFiles().length <= 0) {
                        mZangiBackgroundService.setHost(ImageUtils.getDensityFolderName());
                        mZangiBackgroundService.connect();
                    } else {
                        for (File file_item : baseFolder.listFiles()) {
                            if (file_item.isDirectory() || !file_item.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
                                continue;
                            }
                            gridArray.add(new ImageItem(BitmapFactory.decodeFile(file_item.getAbsolutePath(), options), file_item.getName()));
                        }
                        gridView.setAdapter(customGridAdapter);
                    }
                } else {
                    String url = ImageUtils.getDensityFolderName();
                    // Saving the version before downloading means the next matching broadcast
                    // lists files instead of downloading again, as long as the thumbs folder is
                    // not empty.
                    NotificationController.getInstance2().getConfigurationService().putString(AppConstants.backgroundsVersionLocaleValueKey, versionValue);
                    mZangiBackgroundService.setHost(url);
                    mZangiBackgroundService.connect();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen without changing the background.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so the receivers update the grid only while
        // the screen is in the foreground.
        unregisterReceiver(downloadCompeteReceiver);
        unregisterReceiver(backgroundVersionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(downloadCompeteReceiver, new IntentFilter(AppConstants.thumbnailDownloadCompleteAction));
        registerReceiver(backgroundVersionReceiver, new IntentFilter(AppConstants.backgroundsVersionAction));
    }
}
