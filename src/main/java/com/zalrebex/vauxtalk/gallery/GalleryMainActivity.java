/*
 * Lets the user pick images from the device's MediaStore in a grid, newest first, and returns the
 * picks to the caller as an activity result. Selection state lives in three parallel arrays
 * indexed by grid position: a flag, a content URI and a row id. Taps toggle entries in those
 * arrays, capped at 1 pick in single-image mode or during an active AV session and at 10
 * otherwise. onCreate must run initGrid before sizing the arrays, because their length comes from
 * the adapter's count. It then restores any preselection passed in the launching intent. The
 * select button walks the arrays and puts the picked entries into the result intent.
 */
package com.zalrebex.vauxtalk.gallery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.phone.PhoneScreenUtils;
import com.zalrebex.zangi.core.signal.AvSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GalleryMainActivity extends AppCompatActivity {

    /**
     * Static reference to the live picker. It is set in onCreate and cleared in onDestroy, so it
     * is null when no picker exists.
     */
    public static GalleryMainActivity sInstance;
    private GridView mImageGrid;

    private Cursor mImageCursor;
    private ImageThumbnailAdapter mAdapter;

    @SuppressWarnings("unused")
    private static final String TAG = "MainActivity";

    private TextView selectBtn;
    private TextView countText;

    /**
     * Indexed by grid position, in step with arrPath and imageID. All three are sized to the
     * adapter count in onCreate and rebuilt in onItemClick when a tapped position lies past their
     * end.
     */
    private boolean thumbnailsselection[];

    private int selectedCount = 0;
    private ArrayList<String> uriArray = new ArrayList<String>();
    private Uri arrPath[];
    private long imageID[];
    private int count;
    private ArrayList<Integer> selectedImagePosition = new ArrayList<Integer>();
    private ArrayList<String> selectedImageId = new ArrayList<String>();
    private LinearLayout watingLayout;
    private TextView selectedImageLimitText;

    private void initGrid() {
        File previewFile;
        try {
            previewFile = File.createTempFile("preview", ".png");
        } catch (IOException e) {
            previewFile = null;
            e.printStackTrace();
        }
        if (previewFile != null) {
            String path = previewFile.getAbsolutePath();
            String previewFileName = Uri.parse(path).getLastPathSegment();
            String previewFileFolder = path.substring(0, path.lastIndexOf(File.separator));
        }
        String path2 = Environment.getExternalStorageDirectory().toString();
        File file = new File(path2, "/appname/media/app images/");
        boolean isDirectoryCreated = file.isDirectory();
        if (!isDirectoryCreated) {
            isDirectoryCreated = file.mkdirs();
        }
        // managedQuery ties the cursor to this activity's lifecycle. Sorting by DATE_MODIFIED DESC
        // puts the most recently modified image at grid position 0, so every stored position
        // depends on this order.
        mImageCursor = managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageThumbnailAdapter.IMAGE_PROJECTION, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
        );
        selectBtn = (TextView) findViewById(R.id.selectBtn);
        countText = (TextView) findViewById(R.id.selected_image_count);
        watingLayout = (LinearLayout) findViewById(R.id.wating_trans_layout);
        selectedImageLimitText = (TextView) findViewById(R.id.selected_image_limit_text);
        mImageGrid = (GridView) findViewById(R.id.gridview);
        mAdapter = new ImageThumbnailAdapter(this, mImageCursor);
        mImageGrid.setAdapter(mAdapter);
        mImageGrid.invalidate();
        mImageGrid.invalidateViews();
        // The button stays disabled until selectImage raises selectedCount above zero.
        selectBtn.setEnabled(false);

        // Only one image may be picked in single-image mode, otherwise up to ten
        String text = "";
        // This limit must agree with the checks in selectImage, which cap picks at 1 or 10 under
        // the same condition.
        if (PhoneScreenUtils.singleImageMode || AvSession.hasActiveSession()) {
            text = String.format(getResources().getString(R.string.image_selected), 1);
        } else {
            text = String.format(getResources().getString(R.string.image_selected), 10);
        }
        selectedImageLimitText.setText(Html.fromHtml(text));

        mImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // When the grid holds more items than the arrays were sized for, all three arrays
                // are reallocated at the current adapter count and selectedCount resets to 0. This
                // drops earlier picks before pos is toggled. The id from the grid is used as the
                // MediaStore row id.
                if (thumbnailsselection.length > pos) {
                    selectImage(pos, id);
                } else {
                    thumbnailsselection = new boolean[mAdapter.getCount()];
                    arrPath = new Uri[mAdapter.getCount()];
                    imageID = new long[mAdapter.getCount()];
                    selectedCount = 0;
                    selectImage(pos, id);
                }
            }
        });

        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiting overlay is shown while the result is built, just before the activity
                // finishes.
                watingLayout.setVisibility(View.VISIBLE);
                int len = thumbnailsselection.length;
                int cnt = 0;
                // Picks are collected in ascending position order. With positions 7 and 2
                // selected, uriArray becomes [uri of 2, uri of 7], and its first entry becomes the
                // intent's data.
                for (int i = 0; i < len; i++) {
                    if (thumbnailsselection[i]) {
                        cnt++;
                        uriArray.add("" + arrPath[i]);
                        selectedImagePosition.add(i);
                        selectedImageId.add("" + imageID[i]);
                    }
                }
                // The launching intent is reused as the result, so the extras it arrived with go
                // back to the caller along with the URL_DATA, position and id lists.
                Intent intent = getIntent();
                intent.setData(Uri.parse(uriArray.get(0)));
                intent.putStringArrayListExtra("URL_DATA", uriArray);
                intent.putIntegerArrayListExtra("SELECTED_IMAGE_POSITION_ARRAY", selectedImagePosition);
                intent.putStringArrayListExtra("SELECTED_IMAGE_ID_ARRAY", selectedImageId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

        });
    }

    /**
     * A tap on a picked cell unpicks it and unmarks its thumbnail. A tap on an unpicked cell picks
     * it only while the count is below the limit; otherwise the tap is ignored. For example, with
     * 10 already picked, an 11th tap changes nothing except redrawing the counter. The button is
     * enabled exactly when the count is above zero.
     */
    private void selectImage(int pos, long id) {
        if (thumbnailsselection[pos]) {
            selectedCount--;
            thumbnailsselection[pos] = false;
            mAdapter.initTumb(mImageCursor, false, pos);
            // imageID[pos] is left as it is. This is harmless, because the submit loop reads only
            // positions whose flag is set.
            arrPath[pos] = Uri.parse("");
        } else {
            if (PhoneScreenUtils.singleImageMode || AvSession.hasActiveSession()) {
                if (selectedCount < 1) {
                    selectedCount++;
                    thumbnailsselection[pos] = true;
                    mAdapter.initTumb(mImageCursor, true, pos);
                    arrPath[pos] = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    imageID[pos] = id;
                }
            } else {
                if (selectedCount < 10) {
                    selectedCount++;
                    thumbnailsselection[pos] = true;
                    mAdapter.initTumb(mImageCursor, true, pos);
                    arrPath[pos] = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    imageID[pos] = id;
                }
            }
        }
        countText.setText("" + selectedCount);
        if (selectedCount > 0) {
            selectBtn.setEnabled(true);
        } else {
            selectBtn.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.gallery_main);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.gallery_activity_title);
        initGrid();
        // The arrays are sized only after initGrid, because their length comes from the adapter.
        count = mAdapter.getCount();
        arrPath = new Uri[count];
        imageID = new long[count];
        thumbnailsselection = new boolean[count];
        Intent intent = getIntent();
        ArrayList<Integer> selectedImage = intent.getIntegerArrayListExtra("SELECTED_IMAGE_POS");
        ArrayList<String> selectedImageId = intent.getStringArrayListExtra("SELECTED_IMAGE_ID");
        // SELECTED_IMAGE_POS and SELECTED_IMAGE_ID are paired by index, and each id is parsed as a
        // long to rebuild the content URI. A position outside the grid throws
        // ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
        if (selectedImage != null && selectedImage.size() > 0) {
            selectedCount = selectedImage.size();
            for (int i = 0; i < selectedImage.size(); i++) {
                thumbnailsselection[selectedImage.get(i)] = true;
                selectBtn.setEnabled(true);
                selectedCount = selectedImage.size();
                countText.setText("" + selectedCount);
                mAdapter.initTumb(mImageCursor, true, selectedImage.get(i));
                arrPath[selectedImage.get(i)] = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(selectedImageId.get(i)));
                imageID[selectedImage.get(i)] = Long.parseLong(selectedImageId.get(i));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the adapter and detaches the grid's child views, then closes the cursor if it is
     * still open. Clearing sInstance keeps the static field from holding the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.cleanup();

        mImageGrid.clearDisappearingChildren();
        mImageGrid.removeAllViewsInLayout();

        mAdapter = null;
        mImageGrid = null;

        if (mImageCursor != null && !mImageCursor.isClosed()) {
            mImageCursor.close();
        }
        mImageCursor = null;
        sInstance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts like back and finishes without calling setResult, so the caller
            // receives the default RESULT_CANCELED.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
