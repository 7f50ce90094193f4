/*
 * Video flavour of the shared album step: MediaFoldersFragment queries the external video table,
 * and the callbacks here wrap each row into a VideoEntry that keeps both its MediaStore id and
 * path, group them into AlbumEntry objects and give the lists to VideoFilesFoldersAdapter. A
 * tapped album's videos travel to the VIDEO_THUMBNAILS state under the gallery video object key.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.VideoFilesFoldersAdapter;

import java.util.ArrayList;

/**
 * First step of the video picker (gallery state 7): the folders of the device's videos. Tapping
 * one opens its videos (state 8).
 */
public class VideoFilesFoldersFragment extends MediaFoldersFragment<VideoFilesFoldersFragment.AlbumEntry, VideoFilesFoldersFragment.VideoEntry> {

    /**
     * coverVideo is the first video added, which is the newest, because rows arrive in descending
     * date-taken order.
     */
    public static class AlbumEntry {
        public String name;
        public VideoEntry coverVideo;
        public ArrayList<VideoEntry> videos = new ArrayList<>();

        public AlbumEntry(String name) {
            this.name = name;
        }
    }

    /**
     * Parcelable because the list is put into the shared arguments; writeToParcel and
     * createFromParcel must keep the order id then path, or the values land in the wrong fields.
     */
    public static class VideoEntry implements Parcelable {
        public long videoId;
        public String path;

        public VideoEntry(long videoId, String path) {
            this.videoId = videoId;
            this.path = path;
        }

        /**
         * The thumbnail cache key.
         */
        @Override
        public String toString() {
            // Built from videoId alone, so id 42 gives video:42 and the path plays no part.
            return "video:" + videoId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(videoId);
            dest.writeString(path);
        }

        public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
            @Override
            public VideoEntry createFromParcel(Parcel in) {
                return new VideoEntry(in.readLong(), in.readString());
            }

            @Override
            public VideoEntry[] newArray(int size) {
                return new VideoEntry[size];
            }
        };
    }

    public VideoFilesFoldersFragment() {
        super(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ZangiImagesGalleryFragmentActivity.VIDEO_THUMBNAILS,
                "com.zalrebex.vauxtalk.ZANGI_GALLERY_VIDEO_OBJECT", R.string.all_videos_album);
        // The simple class name is set as this fragment's jid.
        setJid(VideoFilesFoldersFragment.class.getSimpleName());
    }

    @Override
    protected AlbumEntry newAlbum(String name) {
        return new AlbumEntry(name);
    }

    @Override
    protected VideoEntry newItem(long id, String path) {
        // Unlike the photo entry, the MediaStore id is kept alongside the path.
        return new VideoEntry(id, path);
    }

    @Override
    protected void addItem(AlbumEntry album, VideoEntry item) {
        if (album.coverVideo == null) {
            album.coverVideo = item;
        }
        album.videos.add(item);
    }

    @Override
    protected ArrayList<VideoEntry> getItems(AlbumEntry album) {
        // The album's own list is returned, so the base class puts this same list into the
        // arguments.
        return album.videos;
    }

    @Override
    protected ListAdapter createAdapter(AlbumEntry all, ArrayList<AlbumEntry> albums) {
        return new VideoFilesFoldersAdapter(getActivity(), all, albums);
    }
}
