package com.zalrebex.vauxtalk.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The picker grid's cells: the MediaStore thumbnail of each image of the cursor, loaded in the
 * background and kept while the picker is open; a ticked cell is shaded.
 */
public class ImageThumbnailAdapter extends BaseAdapter {
    public static final String[] IMAGE_PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

    private final Activity activity;
    private final Cursor cursor;
    private final SparseBooleanArray selected = new SparseBooleanArray();
    private final SparseArray<GalleryBitmapDrawable> thumbs = new SparseArray<>();
    private final int size;

    public ImageThumbnailAdapter(Activity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
        this.size = activity.getResources().getDisplayMetrics().widthPixels / 3;
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return cursor.moveToPosition(position) ? cursor.getLong(0) : position;
    }

    /** Marks the image at pos ticked or not and redraws its cell. */
    public void initTumb(Cursor cursor, boolean isSelected, int pos) {
        selected.put(pos, isSelected);
        notifyDataSetChanged();
    }

    /** Lets the thumbnails go when the picker closes. */
    public void cleanup() {
        thumbs.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setTag(position);
        if (selected.get(position)) {
            view.setColorFilter(Color.argb(120, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        } else {
            view.clearColorFilter();
        }
        GalleryBitmapDrawable thumb = thumbs.get(position);
        view.setImageDrawable(thumb);
        if (thumb == null) {
            final long id = getItemId(position);
            new AsyncTask<Void, Void, Bitmap>() {
                protected Bitmap doInBackground(Void... v) {
                    return MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id,
                            MediaStore.Images.Thumbnails.MINI_KIND, null);
                }

                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        thumbs.put(position, new GalleryBitmapDrawable(bitmap));
                        if (Integer.valueOf(position).equals(view.getTag())) {
                            view.setImageDrawable(thumbs.get(position));
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }
}
