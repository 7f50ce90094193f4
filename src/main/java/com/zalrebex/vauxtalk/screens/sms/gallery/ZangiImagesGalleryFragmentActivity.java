/*
 * Hosts the media-picking screens (image folders and thumbnails, selected images, documents,
 * audio, video folders, video thumbnails and preview) one at a time in a single container, and can
 * return a chosen profile photo path to its caller. replaceFragment picks the screen from an
 * integer code in MainZangiActivity.getArguments(), both on creation and on each new intent, and
 * tags every fragment it adds. onBackPressed looks up those tags in a fixed order to decide
 * whether to step back to a parent screen or leave. Image selection state lives in static lists
 * behind static accessors, so it outlives any one activity until a clearing path runs. sInstance
 * refers to an activity between construction and onDestroy.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;

public class ZangiImagesGalleryFragmentActivity extends AppCompatActivity {

    private static final String TAG = ZangiImagesGalleryFragmentActivity.class.getCanonicalName();
    /**
     * Screen codes read from "com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE". A missing key reads as 0
     * (GALLERY_FOLDERS). A code outside 0..9 hits the default case and leaves the current screen
     * as it is.
     */
    public static final int GALLERY_FOLDERS = 0;
    public static final int GALLERY_THUMBNAILS = 1;
    public static final int FILE_SEND_FRAGMENT = 2;
    public static final int DEFAULT = 3;
    public static final int FILE_SEND_PROFILE = 4;
    public static final int DOCUMENT_THUMBNAILS = 5;
    public static final int AUDIO_FIES = 6;
    public static final int VIDEO_FOLDERS = 7;
    public static final int VIDEO_THUMBNAILS = 8;
    public static final int VIDEO_PREVIEW = 9;
    /**
     * Static and replaced by reference in setUriArray, so it is the caller's own list, and the
     * clear() calls in this class empty that list for everyone holding it. It is null until
     * setUriArray runs.
     */
    private static ArrayList<String> uriArray;
    public final static String IS_FROM_MY_ACCOUNT = "com.zalrebex.vauxtalk.IS_FROM_MY_ACCOUNT";

    /**
     * Static and shared with the picker fragments through the accessors below. It is emptied when
     * leaving from the folders screen, on DEFAULT and on FILE_SEND_PROFILE.
     */
    private static ArrayList<Integer> selectedImagePosition = new ArrayList<>();
    private static ArrayList<String> selectedImageId = new ArrayList<>();
    /**
     * Set by the constructor and reset to null in onDestroy of any instance.
     */
    public static ZangiImagesGalleryFragmentActivity sInstance;

    public ZangiImagesGalleryFragmentActivity() {
        sInstance = this;
    }

    /**
     * Returns the live static list, not a copy, so callers that modify it change the selection
     * seen here.
     */
    public static ArrayList<String> getSelectedImageId() {
        return selectedImageId;
    }

    public static ArrayList<Integer> getSelectedImagePosition() {
        return selectedImagePosition;
    }

    /**
     * Replaces the static list by reference, so later clears in this class empty the caller's
     * list.
     */
    public static void setSelectedImageId(ArrayList<String> selectedImageId) {
        ZangiImagesGalleryFragmentActivity.selectedImageId = selectedImageId;
    }

    public static void setSelectedImagePosition(ArrayList<Integer> selectedImagePosition) {
        ZangiImagesGalleryFragmentActivity.selectedImagePosition = selectedImagePosition;
    }

    public static ArrayList<String> getUriArray() {
        return uriArray;
    }

    public static void setUriArray(ArrayList<String> uriArray1) {
        // The list allocated here is replaced on the next line, so after the call uriArray is
        // exactly uriArray1, including null.
        uriArray = new ArrayList<>();
        uriArray = uriArray1;
    }

    // Steps back through the gallery screens depending on which fragment is currently shown.
    @Override
    public void onBackPressed() {
        // Tags are checked in a fixed order, and only the first one found is handled. If that
        // fragment exists but is not visible, the press is ignored. The tag strings must match the
        // ones replaceFragment uses.
        GalleryFoldersFragment foldersFragment = (GalleryFoldersFragment) getSupportFragmentManager().findFragmentByTag("GalleryFoldersFragment");
        if (foldersFragment != null) {
            if (foldersFragment.isVisible()) {
                // Leaving from the folders screen discards the whole image selection. uriArray is
                // null-checked because it may never have been set.
                selectedImagePosition.clear();
                selectedImageId.clear();
                if (uriArray != null) {
                    uriArray.clear();
                }
                super.onBackPressed();
            }
        } else {
            ImageSendFragment imageSendFragment = (ImageSendFragment) getSupportFragmentManager().findFragmentByTag("ImageFileSendFragment");
            if (imageSendFragment != null) {
                if (imageSendFragment.isVisible()) {
                    // From the selected-images screen, back rebuilds the thumbnail picker with the
                    // same items and account flag that replaceFragment gives it.
                    GalleryImagePickerFragment thumbnailsFragment = new GalleryImagePickerFragment();
                    getSupportActionBar().setTitle(R.string.gallery_activity_title);
                    // The item list is read from MainZangiActivity's arguments, not from this
                    // activity's intent.
                    Bundle bundle = MainZangiActivity.getArguments();
                    ArrayList items = bundle.getParcelableArrayList("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE_OBJECT");
                    final Bundle newBundle = new Bundle();
                    newBundle.putParcelableArrayList("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE_OBJECT", items);
                    newBundle.putBoolean(IS_FROM_MY_ACCOUNT, getIntent().getBooleanExtra(IS_FROM_MY_ACCOUNT, false));
                    thumbnailsFragment.setArguments(newBundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, thumbnailsFragment, "GalleryAlbumsThumbnailsFragment").commit();
                }
            } else {
                GalleryImagePickerFragment thumbnailsFragment = (GalleryImagePickerFragment) getSupportFragmentManager().findFragmentByTag("GalleryAlbumsThumbnailsFragment");
                if (thumbnailsFragment != null) {
                    if (thumbnailsFragment.isVisible()) {
                        // Thumbnails step back by replacing the container with a new folders
                        // fragment, since no transaction in this class is added to a back stack.
                        GalleryFoldersFragment galleryFoldersFragment = new GalleryFoldersFragment();
                        getSupportActionBar().setTitle(R.string.albums_title);
                        getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, galleryFoldersFragment, "GalleryFoldersFragment").commit();
                    }
                } else {
                    DocumentListFragment documentListFragment = (DocumentListFragment) getSupportFragmentManager().findFragmentByTag("DocumentListFragment");
                    if (documentListFragment != null) {
                        if (documentListFragment.isVisible()) {
                            // Documents, audio and video folders are entry screens, so back here
                            // leaves through the default handling.
                            super.onBackPressed();
                        }
                    } else {
                        AudioFileListFragment audioFileListFragment = (AudioFileListFragment) getSupportFragmentManager().findFragmentByTag("AudioFileListFragment");
                        if (audioFileListFragment != null) {
                            if (audioFileListFragment.isVisible()) {
                                super.onBackPressed();
                            }
                        } else {
                            VideoFilesFoldersFragment videoFilesFoldersFragment = (VideoFilesFoldersFragment) getSupportFragmentManager().findFragmentByTag("VideoFilesFoldersFragment");
                            if (videoFilesFoldersFragment != null) {
                                if (videoFilesFoldersFragment.isVisible()) {
                                    super.onBackPressed();
                                }
                            } else {
                                VideoThumbnailsFragment videoPick = (VideoThumbnailsFragment) getSupportFragmentManager().findFragmentByTag("VideoFilesThumbnailsFragment");
                                if (videoPick != null) {
                                    if (videoPick.isVisible()) {
                                        // Video thumbnails step back to a new video folders list.
                                        VideoFilesFoldersFragment videoFilesFolders = new VideoFilesFoldersFragment();
                                        getSupportActionBar().setTitle(R.string.albums_title);
                                        getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, videoFilesFolders, "VideoFilesFoldersFragment").commit();
                                    }
                                } else {
                                    VideoPreviewFragment videoPreviewFragment = (VideoPreviewFragment) getSupportFragmentManager().findFragmentByTag("VideoPreviewFragment");
                                    // The preview is the last tag checked, so when it is absent or
                                    // hidden, back does nothing.
                                    if (videoPreviewFragment != null && videoPreviewFragment.isVisible()) {
                                        VideoThumbnailsFragment videoThumbnailsFragment = new VideoThumbnailsFragment();
                                        getSupportActionBar().setTitle(R.string.gallery_activity_title);
                                        getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, videoThumbnailsFragment, "VideoFilesThumbnailsFragment").commit();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void replaceFragment() {
        // The screen code and the item list come from MainZangiActivity's arguments.
        // getParcelableArrayList returns null when the key is absent, and items is used only by
        // GALLERY_THUMBNAILS.
        int fragmentCode = MainZangiActivity.getArguments().getInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", 0);
        ArrayList items = MainZangiActivity.getArguments().getParcelableArrayList("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE_OBJECT");
        Fragment newFragment;

        switch (fragmentCode) {
            case DEFAULT:
                // DEFAULT discards the selection and closes the activity. uriArray must be
                // non-null here because it is cleared without a check.
                selectedImagePosition.clear();
                selectedImageId.clear();
                uriArray.clear();
                finish();
                break;

            case GALLERY_FOLDERS:
                newFragment = new GalleryFoldersFragment();
                getSupportActionBar().setTitle(R.string.albums_title);
                // Every case uses replace on the same container, so one picker fragment is
                // attached at a time. The tag given here is the one onBackPressed later looks for.
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, newFragment, "GalleryFoldersFragment").commit();
                break;

            case GALLERY_THUMBNAILS:
                newFragment = new GalleryImagePickerFragment();
                getSupportActionBar().setTitle(R.string.gallery_activity_title);
                Bundle newBundle = new Bundle();
                newBundle.putParcelableArrayList("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE_OBJECT", items);
                // The account flag comes from the launching intent and defaults to false.
                newBundle.putBoolean(IS_FROM_MY_ACCOUNT, getIntent().getBooleanExtra(IS_FROM_MY_ACCOUNT, false));
                newFragment.setArguments(newBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, newFragment, "GalleryAlbumsThumbnailsFragment").commit();
                break;

            case FILE_SEND_FRAGMENT:
                newFragment = new ImageSendFragment();
                getSupportActionBar().setTitle(R.string.selected_files);
                // The selected-images screen is tagged "ImageFileSendFragment", the name
                // onBackPressed searches for.
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, newFragment, "ImageFileSendFragment").commit();
                break;

            case FILE_SEND_PROFILE:
                // Returns only the first selected path as "com.zalrebex.vauxtalk.PHOTO_URI" with
                // RESULT_OK. uriArray needs at least one entry, otherwise get(0) throws
                // IndexOutOfBoundsException.
                for (String uri : uriArray) {
                    Logger.info(TAG, "PATH = " + uri);
                }
                String imagePath = uriArray.get(0);
                Intent intent = new Intent();
                intent.putExtra("com.zalrebex.vauxtalk.PHOTO_URI", imagePath);
                setResult(RESULT_OK, intent);
                finish();
                // finish() only schedules the activity to close, so these clears still run before
                // the method returns.
                selectedImagePosition.clear();
                selectedImageId.clear();
                uriArray.clear();
                break;

            case DOCUMENT_THUMBNAILS:
                newFragment = new DocumentListFragment();
                getSupportActionBar().setTitle(R.string.file_title);
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, newFragment, "DocumentListFragment").commit();
                break;

            case AUDIO_FIES:
                newFragment = new AudioFileListFragment();
                getSupportActionBar().setTitle(R.string.audio_title);
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, newFragment, "AudioFileListFragment").commit();
                break;

            case VIDEO_FOLDERS:
                newFragment = new VideoFilesFoldersFragment();
                getSupportActionBar().setTitle(R.string.albums_title);
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, newFragment, "VideoFilesFoldersFragment").commit();
                break;

            case VIDEO_THUMBNAILS:
                newFragment = new VideoThumbnailsFragment();
                getSupportActionBar().setTitle(R.string.gallery_activity_title);
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, newFragment, "VideoFilesThumbnailsFragment").commit();
                break;

            case VIDEO_PREVIEW:
                newFragment = new VideoPreviewFragment();
                getSupportActionBar().setTitle(R.string.gallery_activity_title);
                getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, newFragment, "VideoPreviewFragment").commit();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only logs the result data and request code; nothing else is done with them.
        Logger.debug(TAG, "!!!!!mCurrentPhotoPath=" + data);
        if (resultCode == RESULT_OK) {
            Logger.debug(TAG, "!!!!!mCurrentPhotoFile length=" + requestCode);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // super.onNewIntent does not replace getIntent(), so IS_FROM_MY_ACCOUNT is still read from
        // the first intent, while the screen code comes from MainZangiActivity's current
        // arguments.
        replaceFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "!!!!!onCreate");
        setContentView(R.layout.zangi_images_gallery_fragment_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must become the action bar before replaceFragment, because every fragment
        // case sets a title through getSupportActionBar().
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        replaceFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key, and the result of the super
                // call is still returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super, so static callers see null once this activity is gone.
        sInstance = null;
    }

}
