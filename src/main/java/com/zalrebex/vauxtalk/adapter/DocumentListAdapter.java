/*
 * Lists file entries, showing for each an icon chosen from its file type, its full name and its
 * formatted size. Rows reuse inflated views through a holder kept in the view tag.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.util.ArrayList;

public class DocumentListAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference, so changes to it appear after the list view
     * refreshes.
     */
    private ArrayList<ZangiFileInfo> filesList = null;

    private Context mContext;

    public DocumentListAdapter(Context context, ArrayList<ZangiFileInfo> filesList) {
        mContext = context;
        this.filesList = filesList;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // A null list counts as empty here, while getCount and getItem need a non-null list.
        return filesList == null || filesList.isEmpty() ;
    }

    @Override
    public int getCount() {
        return filesList.size();
    }

    @Override
    public Object getItem(int position) {
        return filesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DocumentItemHolder holder;
        if (convertView == null) {
            LayoutInflater inflater =  (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.document_file_item, parent, false);
            holder = new DocumentItemHolder();

            holder.iconView = (ImageView) convertView.findViewById(R.id.file_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.file_name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.file_size);
            convertView.setTag(holder);
        } else {
            holder = (DocumentItemHolder) convertView.getTag();
        }

        final ZangiFileInfo item = filesList.get(position);
        // The stored type is first mapped to a FileExtensionType, and ViewUtils picks the icon
        // from that.
        FileExtensionType exType = ImageUtils.getFileExtensionType(item.getFileType());
        ViewUtils.setFileIcon(holder.iconView, exType);
        holder.nameView.setText(item.getFullFileName());
        // The size is a boxed number and must be non-null for longValue; the result is the text
        // shown in the size column.
        String s = ImageUtils.formatFileSize(item.getFileSize().longValue(), false);
        holder.sizeView.setText(s);
        return convertView;
    }

    /**
     * Static so that holders keep no reference to the adapter.
     */
    static class DocumentItemHolder {
        ImageView iconView;
        TextView  nameView;
        TextView  sizeView;
    }
}
