/*
 * Loads the device's photos or videos from MediaStore on a background task and groups them into
 * albums for a grid, with an extra album holding every item at position 0. The subclass decides
 * the table, the entry types and the adapter through the abstract factory and accessor methods;
 * this class never looks inside an album. When an album is tapped, its item list and the next
 * gallery state are written into the activity arguments and the gallery activity is started with
 * CLEAR_TOP, which hands control to the next step.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The album step shared by the photo and the video picker: the MediaStore items grouped by
 * folder (bucket), newest first, after an album of all items. Tapping an album puts its items
 * and the next gallery state into the shared arguments and re-opens the gallery activity.
 */
abstract class MediaFoldersFragment<A, E extends Parcelable> extends ZangiBaseFragment {

    private final Uri contentUri;
    private final int nextState;
    private final String itemsKey;
    private final int allAlbumTitle;
    private GridView albumsGrid;
    /**
     * Filled only in onPostExecute on the main thread; the click listener indexes it by grid
     * position, and the same list object is given to createAdapter, so grid positions and indices
     * agree.
     */
    private final ArrayList<A> albums = new ArrayList<>();

    /**
     * nextState is the gallery state that shows an album's items, itemsKey the shared-arguments
     * key they go under.
     */
    MediaFoldersFragment(Uri contentUri, int nextState, String itemsKey, int allAlbumTitle) {
        this.contentUri = contentUri;
        this.nextState = nextState;
        this.itemsKey = itemsKey;
        this.allAlbumTitle = allAlbumTitle;
    }

    protected abstract A newAlbum(String name);

    protected abstract E newItem(long id, String path);

    protected abstract void addItem(A album, E item);

    protected abstract ArrayList<E> getItems(A album);

    protected abstract ListAdapter createAdapter(A all, ArrayList<A> albums);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_folders_fragment, container, false);
        albumsGrid = (GridView) rootView.findViewById(R.id.albums_grid);
        albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Both values go into the shared arguments before startActivity, so they are in
                // place when the activity is started.
                getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", nextState);
                // The album's own list is stored; no copy is made here.
                getActivityArgs2().putParcelableArrayList(itemsKey, getItems(albums.get(position)));
                getActivity().startActivity(intent);
            }
        });
        final ContentResolver resolver = getActivity().getContentResolver();
        // Built on the main thread because getString needs the fragment attached; loadAlbums fills
        // it in the background.
        final A all = newAlbum(getString(allAlbumTitle));
        new AsyncTask<Void, Void, ArrayList<A>>() {
            @Override
            protected ArrayList<A> doInBackground(Void... voids) {
                return loadAlbums(resolver, all);
            }

            @Override
            protected void onPostExecute(ArrayList<A> loaded) {
                albums.clear();
                albums.addAll(loaded);
                // The fragment may have been detached while loading; then the result is kept in
                // albums but no adapter is set.
                if (getActivity() != null) {
                    albumsGrid.setAdapter(createAdapter(all, albums));
                }
            }
        }.execute();
        return rootView;
    }

    private ArrayList<A> loadAlbums(ContentResolver resolver, A all) {
        // LinkedHashMap keeps buckets in first-seen order, and rows arrive newest first, so the
        // album with the newest item comes first: rows from buckets 7, 3, 7 give [all, 7, 3].
        LinkedHashMap<Long, A> buckets = new LinkedHashMap<>();
        // The image and video tables share these column names.
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        // Sorted by DATE_TAKEN descending, so each album's list and the all album are newest
        // first.
        Cursor cursor = resolver.query(contentUri, columns, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor != null) {
            try {
                // Indices follow the columns array: 0 id, 1 bucket id, 2 bucket name, 3 file path.
                while (cursor.moveToNext()) {
                    String path = cursor.getString(3);
                    // Rows without a file path are skipped, so they appear in no album.
                    if (path == null) {
                        continue;
                    }
                    A album = buckets.get(cursor.getLong(1));
                    if (album == null) {
                        album = newAlbum(cursor.getString(2));
                        buckets.put(cursor.getLong(1), album);
                    }
                    E item = newItem(cursor.getLong(0), path);
                    addItem(album, item);
                    // The same item object goes into its bucket and the all album, so the all
                    // album holds every kept row once.
                    addItem(all, item);
                }
            } finally {
                cursor.close();
            }
        }
        // With a null cursor or no rows the result is just the empty all album.
        ArrayList<A> result = new ArrayList<>();
        result.add(all);
        result.addAll(buckets.values());
        return result;
    }
}
