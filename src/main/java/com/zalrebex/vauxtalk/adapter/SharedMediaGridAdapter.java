/*
 * Fills a chat's shared media grid from a list of message files, one cell per file. getView
 * chooses by message type. Images and videos get a thumbnail that the adapter's single loader
 * fetches by message id, and the play mark shows only on videos. Files show their full file name
 * and an icon picked from the file type. Every other type shows its file name with the audio icon.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.image.MessageFileThumbLoader;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.util.List;

/**
 * The shared media grid of a chat: images and videos as thumbnails (videos with a play mark),
 * voice messages and files as their icon with the file name.
 */
public class SharedMediaGridAdapter extends ArrayAdapter<ZangiMessageFile> {

    /**
     * Created once per adapter and shared by every cell, so all thumbnail loads for the grid go
     * through the same instance.
     */
    private final MessageFileThumbLoader thumbLoader;

    public SharedMediaGridAdapter(Context context, List<ZangiMessageFile> files) {
        super(context, R.layout.shared_media_grid_item, files);
        thumbLoader = new MessageFileThumbLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are rebound below, so every view whose state depends on the type is set
        // again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.shared_media_grid_item, parent, false);
        }
        ZangiMessageFile file = getItem(position);
        ImageView thumb = (ImageView) convertView.findViewById(R.id.media_thumb);
        TextView name = (TextView) convertView.findViewById(R.id.media_file_name);
        ZangiMessage.MessageType type = file.getMsgType();
        // Set on every bind and hidden for each non-video type, so a recycled cell that last
        // showed a video loses its play mark.
        convertView.findViewById(R.id.media_play_icon).setVisibility(type == ZangiMessage.MessageType.VIDEO ? View.VISIBLE : View.GONE);
        if (type == ZangiMessage.MessageType.IMAGE || type == ZangiMessage.MessageType.VIDEO) {
            // Media cells hide the name; the thumbnail is loaded by the message's id, not the file
            // name.
            name.setVisibility(View.GONE);
            thumbLoader.loadImage(file.getMsgId(), thumb, R.drawable.conversation_gallery);
        } else {
            // Set visible again because a recycled cell may come from an image or video whose name
            // was hidden.
            name.setVisibility(View.VISIBLE);
            if (type == ZangiMessage.MessageType.FILE) {
                ZangiFileInfo info = file.getZangiFileInfo();
                name.setText(info.getFullFileName());
                // The icon follows the extension type that ImageUtils derives from the file info's
                // type, so two files with the same type share an icon.
                ViewUtils.setFileIcon(thumb, ImageUtils.getFileExtensionType(info.getFileType()));
            } else {
                // Every type that is not image, video or file ends here and always gets the audio
                // icon together with the message file's own name.
                name.setText(file.getFileName());
                ViewUtils.setFileIcon(thumb, FileExtensionType.AUDIO);
            }
        }
        return convertView;
    }
}
