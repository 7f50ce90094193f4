/*
 * Opens the camera for a photo or a video and sends the result as a file message. onCreate builds
 * the layout and an empty message, then on first creation calls chooseAction. chooseAction picks
 * photo or video from the static afterBackResult, or else from the launching intent. It creates a
 * timestamped file in the app files directory and starts the camera with that file as its output.
 * onActivityResult fills the message with the path, time and id, asks the media scanner to index
 * the file, and calls sendFile, which broadcasts the message and finishes. A cancel deletes the
 * file; pressing back with the result layout visible discards the capture and reopens the camera
 * for the same kind.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Captures a photo or a video with the camera and broadcasts it as a file message.
 */
public class TakePhotoActivity extends ChatSubActivity {

    private static final String TAG = TakePhotoActivity.class.getCanonicalName();

    /**
     * Request codes for startActivityForResult. chooseAction launches only ACTION_TAKE_PHOTO_S and
     * ACTION_TAKE_VIDEO, and onActivityResult switches on them.
     */
    private static final int ACTION_TAKE_PHOTO_B = 1;
    private static final int ACTION_TAKE_PHOTO_S = 2;
    private static final int ACTION_TAKE_VIDEO = 3;
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    private static final String MOV__FILE_PREFIX = "MOV_";
    private static final String MOV_FILE_SUFFIX = ".mp4";

    /**
     * Static, so it outlives this instance. It is set to "photo" or "video" after a successful
     * capture and reset to "" in sendFile and when backing out. chooseAction treats any value of
     * length 2 or less as unset and falls back to the intent extra.
     */
    private static String afterBackResult = "";
    private RelativeLayout layoutBottom;
    private View layoutTop;
    private Button sendButton;
    /**
     * getAlbumDir wraps this path, so every captured file is created under
     * StorageManager.FILES_DIR.
     */
    private String mAlbumStorageDir = StorageManager.FILES_DIR;
    private Bitmap mImageBitmap;
    private Uri mVideoUri;
    private VideoView mVideoView;
    private ZangiMessageFile fileMessage;

    /**
     * Keys for the instance state bundle. onCreate reads back the path key, and
     * onRestoreInstanceState reads the bitmap and video keys.
     */
    private static final String BITMAP_STORAGE_KEY = "viewbitmap";
    private static final String IMAGEVIEW_VISIBILITY_STORAGE_KEY = "imageviewvisibility";
    private static final String VIDEOVIEW_VISIBILITY_STORAGE_KEY = "videoviewvisibility";
    private static final String VIDEO_STORAGE_KEY = "viewvideo";
    private static final String CURRENT_PHOTO_PATH_STORAGE_KEY = "currentphotopath";
    /**
     * Absolute path of the file given to the camera. It is null when file creation failed, or
     * after a cancel or a back press. In that case onActivityResult's new File throws, and its
     * catch shows the camera error toast and finishes.
     */
    private String mCurrentPhotoPath;

    /**
     * The returned intent is ignored; only the file at mCurrentPhotoPath is handed to the media
     * scanner.
     */
    private void cameraVideoHandle(Intent intent) {
        if (mCurrentPhotoPath != null) {
            galleryAddPic();
        }
    }

    private void chooseAction() {
        // "photo" and "video" both have more than 2 characters, so a reset value of "" fails this
        // test and the launching intent decides instead.
        if (afterBackResult.length() > 2) {
            if (afterBackResult.equals("photo")) {
                dispatchTakePictureIntent(ACTION_TAKE_PHOTO_S);
                // startActivityForResult returns at once, so the type is set before any result can
                // arrive, even though it comes after the launch.
                fileMessage.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_IMAGE);
            } else if (afterBackResult.equals("video")) {
                fileMessage.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VIDEO);
                dispatchTakeVideoIntent();
            }
        } else {
            Intent intent = getIntent();
            // The launching intent must carry "capture_from_camera". A value other than "photo" or
            // "video" starts no capture.
            String action = intent.getExtras().getString("capture_from_camera");
            if (action.equals("photo")) {
                dispatchTakePictureIntent(ACTION_TAKE_PHOTO_S);
                fileMessage.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_IMAGE);
            } else if (action.equals("video")) {
                fileMessage.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VIDEO);
                dispatchTakeVideoIntent();
            }
        }

        // Empties the shared ImageLoader memory cache, when one exists, each time a capture is
        // chosen.
        if (ImageLoader.getMemoryCache() != null) {
            ImageLoader.getMemoryCache().clearCache();
        }
    }

    private File creatMoveFile() throws IOException {
        ImageUtils.createAppDirectories();
        // Builds a prefix of "MOV_", then the time as yyyyMMdd_HHmmss, then "_". createTempFile
        // adds unique digits and the ".mp4" suffix. createAppDirectories runs first because
        // createTempFile throws IOException if the directory is missing.
        String videoFileName = MOV__FILE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        return File.createTempFile(videoFileName, MOV_FILE_SUFFIX, getAlbumDir());
    }

    private File createImageFile() throws IOException {
        ImageUtils.createAppDirectories();
        // Same naming as the video file, with an "IMG_" prefix and a ".jpg" suffix.
        String imageFileName = JPEG_FILE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
    }

    /**
     * Looks at the newest row in external images, sorted by DATE_TAKEN descending. It deletes that
     * row's file and its MediaStore record only if the file exists and was taken less than 10000
     * ms ago. For example, a photo taken 4000 ms ago is removed, but one taken 12000 ms ago is
     * kept.
     */
    private void deleteLastPhotoTaken() {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE
        };
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        if (c != null) {
            c.moveToFirst();
            int u = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int t = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            String foundPath = c.getString(u);
            long taken = c.getLong(t);
            // Age of the newest image in milliseconds, measured against the current clock.
            long date = System.currentTimeMillis() - taken;
            long u1 = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Logger.d(TAG, "!!!!! Taken delta=" + date);
            File f = new File(foundPath);
            if (f.exists() && date < 10000) {
                f.delete();
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + u1, null);
            }
            c.close();
        }
    }

    /**
     * If the file cannot be created, the path is cleared and the camera still starts, without
     * EXTRA_OUTPUT.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File f = setUpPhotoFile();
            mCurrentPhotoPath = f.getAbsolutePath();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        } catch (IOException e) {
            e.printStackTrace();
            mCurrentPhotoPath = null;
        }

        // Limit in bytes; 3568813 / 1048576 is about 3.4.
        long size = 3568813L; //3.4MB
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, size);
        takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        takePictureIntent.putExtra("return-data", true);
        startActivityForResult(takePictureIntent, actionCode);
    }

    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            File f = setUpVideoFile();
            mCurrentPhotoPath = f.getAbsolutePath();
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        } catch (IOException e) {
            e.printStackTrace();
            mCurrentPhotoPath = null;
        }

        // For EXTRA_VIDEO_QUALITY, 1 means high quality and 0 means low. The size limit of
        // 131428800 bytes is about 125 MiB.
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        long size = 131428800L;
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, size);
        takeVideoIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        takeVideoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
        // Passing 0 for both animations turns off the transition into the camera.
        overridePendingTransition(0, 0);
    }

    /**
     * Broadcasts a media-scanner request so the captured file is indexed. It needs a non-null
     * mCurrentPhotoPath, which both callers check first.
     */
    private void galleryAddPic() {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(mCurrentPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
    }

    private File getAlbumDir() {
        return new File(mAlbumStorageDir);
    }

    private void handleBigCameraPhoto() {
        if (mCurrentPhotoPath != null) {
            galleryAddPic();
        }
    }

    /**
     * Returns true when at least one activity resolves the action with MATCH_DEFAULT_ONLY.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Called from onActivityResult and from the send button. The message text is blanked and
     * thumbnails are made. The message goes out in an XMPP_FILE_SEND broadcast under the
     * conversationFileAction key. afterBackResult is then cleared, so the next launch reads its
     * intent extra.
     */
    private void sendFile() { //send file
        fileMessage.setMsg("");
        fileMessage.createThumbnails(ZangiMainApplication.getContext());
        Intent mIntent = new Intent("com.zalrebex.vauxtalk.XMPP_FILE_SEND");
        mIntent.putExtra(AppConstants.conversationFileAction, fileMessage);
        sendBroadcast(mIntent);
        afterBackResult = "";
        finish();
    }

    private File setUpPhotoFile() throws IOException {
        File f = createImageFile();
        mCurrentPhotoPath = f.getAbsolutePath();
        return f;
    }

    private File setUpVideoFile() throws IOException {
        File f = creatMoveFile();
        mCurrentPhotoPath = f.getAbsolutePath();
        return f;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The File is built before the result is checked, so the cancel branch can delete it.
            // A null path throws here into the catch.
            File file = new File(mCurrentPhotoPath);
            if (resultCode == Activity.RESULT_OK) {
                Logger.d(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath);
                Logger.d(TAG, "!!!!!mCurrentPhotoFile length=" + file.length());
                fileMessage.setFilePath(mCurrentPhotoPath);
                fileMessage.setExtra(mCurrentPhotoPath);
                long currentTimeMillis = System.currentTimeMillis();
                fileMessage.setTime(currentTimeMillis);
                // The id is "msgId" followed by the millisecond time; for example, 1500 gives
                // "msgId1500".
                fileMessage.setMsgId("msgId" + String.valueOf(currentTimeMillis));
                switch (requestCode) {
                    case ACTION_TAKE_PHOTO_B:
                        break;
                    case ACTION_TAKE_PHOTO_S:
                        if (resultCode == Activity.RESULT_OK) {
                            fileMessage.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_IMAGE);
                            afterBackResult = "photo";
                            layoutTop.setVisibility(View.VISIBLE);
                            layoutBottom.setVisibility(View.VISIBLE);
                            handleBigCameraPhoto();
                        }
                        break;
                    case ACTION_TAKE_VIDEO:
                        if (resultCode == Activity.RESULT_OK) {
                            layoutTop.setVisibility(View.VISIBLE);
                            layoutBottom.setVisibility(View.VISIBLE);
                            afterBackResult = "video";
                            fileMessage.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VIDEO);
                            cameraVideoHandle(data);
                        }
                        break;
                }
                // Runs for every RESULT_OK result, right after the switch. The message is sent and
                // the activity finishes without waiting for the send button.
                sendFile();
            } else {
                // On a cancel or failure, the file created before launch is deleted, the path is
                // cleared and the activity closes.
                file.delete();
                mCurrentPhotoPath = null;
                finish();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error during capture from camera");
            Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "!!!!!onBackPressed" + layoutBottom.isShown());
        File file;
        // The bottom layout is visible only after onActivityResult has shown it. Back then
        // discards the capture and reopens the camera, and chooseAction repeats the same kind
        // through afterBackResult.
        if (layoutBottom.isShown()) {
            file = new File(mCurrentPhotoPath);
            if (file.exists()) {
                // The message is replaced only when the old file existed, so fields from the
                // discarded capture do not carry into the retake.
                fileMessage = new ZangiMessageFile();
                file.delete();
            }
            mCurrentPhotoPath = null;
            chooseAction();
        } else {
            afterBackResult = "";
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored switchToLeftKey flag picks a mirrored layout; it defaults to the standard
        // one.
        if (NotificationController.getInstance2().getStorageService().getBoolean(AppConstants.switchToLeftKey, false)) {
            setContentView(R.layout.file_picker_activity_left);
        } else {
            setContentView(R.layout.file_picker_activity);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.selected_files);
        mImageBitmap = null;
        mVideoUri = null;

        layoutTop = findViewById(R.id.layout_top);
        layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);

        sendButton = (Button) findViewById(R.id.send_image_button);
        fileMessage = new ZangiMessageFile();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFile();
            }
        });

        // On first creation, capture starts straight from onCreate. The layout stays hidden until a result arrives.
        if (savedInstanceState == null) {
            chooseAction();
        } else {
            // On recreation, for example when the activity was killed while the camera was open,
            // only the path is restored. No new capture starts, and the pending result is matched
            // against this path.
            mCurrentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO_PATH_STORAGE_KEY);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sends the back key to onBackPressed and returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the bitmap and video URI written in onSaveInstanceState.
        mImageBitmap = savedInstanceState.getParcelable(BITMAP_STORAGE_KEY);
        mVideoUri = savedInstanceState.getParcelable(VIDEO_STORAGE_KEY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BITMAP_STORAGE_KEY, mImageBitmap);
        outState.putParcelable(VIDEO_STORAGE_KEY, mVideoUri);
        outState.putBoolean(IMAGEVIEW_VISIBILITY_STORAGE_KEY, (mImageBitmap != null));
        outState.putBoolean(VIDEOVIEW_VISIBILITY_STORAGE_KEY, (mVideoUri != null));
        // Saving the path lets onCreate restore it if the activity is recreated while the camera
        // is in front.
        outState.putString(CURRENT_PHOTO_PATH_STORAGE_KEY, mCurrentPhotoPath);
        super.onSaveInstanceState(outState);
    }
}
