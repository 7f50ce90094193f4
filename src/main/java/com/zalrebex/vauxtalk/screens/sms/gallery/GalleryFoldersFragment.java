/*
 * Photo flavour of the shared album step: it fills MediaFoldersFragment's type parameters with
 * AlbumEntry and PhotoEntry and points it at the external images table, the GALLERY_THUMBNAILS
 * state and the gallery state object key. The base class queries and groups the rows; the
 * callbacks here only build entries, add them to albums and hand the lists to
 * GalleryFoldersAdapter.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.GalleryFoldersAdapter;

import java.util.ArrayList;

/**
 * First step of the photo picker (gallery state 0): the albums of the device's photos. Tapping
 * one opens its photos (state 1).
 */
public class GalleryFoldersFragment extends MediaFoldersFragment<GalleryFoldersFragment.AlbumEntry, GalleryFoldersFragment.PhotoEntry> {

    /**
     * coverPhoto is the first photo added, which is the newest, because the base query sorts by
     * date taken in descending order.
     */
    public static class AlbumEntry {
        public String name;
        public PhotoEntry coverPhoto;
        public ArrayList<PhotoEntry> photos = new ArrayList<>();

        public AlbumEntry(String name) {
            this.name = name;
        }
    }

    /**
     * A photo travels to the next gallery state inside the shared arguments, so it must be
     * Parcelable; only the path is written, and createFromParcel reads it back.
     */
    public static class PhotoEntry implements Parcelable {
        public String path;

        public PhotoEntry(String path) {
            this.path = path;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
        }

        public static final Creator<PhotoEntry> CREATOR = new Creator<PhotoEntry>() {
            @Override
            public PhotoEntry createFromParcel(Parcel in) {
                return new PhotoEntry(in.readString());
            }

            @Override
            public PhotoEntry[] newArray(int size) {
                return new PhotoEntry[size];
            }
        };
    }

    public GalleryFoldersFragment() {
        super(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ZangiImagesGalleryFragmentActivity.GALLERY_THUMBNAILS,
                "com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE_OBJECT", R.string.all_photos_album);
        // The simple class name is set as this fragment's jid.
        setJid(GalleryFoldersFragment.class.getSimpleName());
    }

    @Override
    protected AlbumEntry newAlbum(String name) {
        return new AlbumEntry(name);
    }

    @Override
    protected PhotoEntry newItem(long id, String path) {
        // The MediaStore id is dropped; a photo is known by its path alone.
        return new PhotoEntry(path);
    }

    @Override
    protected void addItem(AlbumEntry album, PhotoEntry item) {
        if (album.coverPhoto == null) {
            album.coverPhoto = item;
        }
        album.photos.add(item);
    }

    @Override
    protected ArrayList<PhotoEntry> getItems(AlbumEntry album) {
        // The album's own list is returned, so the base class puts this same list into the
        // arguments.
        return album.photos;
    }

    @Override
    protected ListAdapter createAdapter(AlbumEntry all, ArrayList<AlbumEntry> albums) {
        return new GalleryFoldersAdapter(getActivity(), all, albums);
    }
}
