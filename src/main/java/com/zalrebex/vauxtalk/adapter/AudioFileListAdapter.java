/*
 * Shows a list of audio files. Each row has a fixed audio icon, the item's name, and its size made
 * readable by ImageUtils.formatFileSize. The list passed in is the data source for the count, item
 * lookup and row binding. Rows are recycled through an AudioItemHolder kept in the view tag. Every
 * row reports itself enabled, and each id equals its position.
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
import com.zalrebex.vauxtalk.model.ItemDetails;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.util.List;

public class AudioFileListAdapter extends BaseAdapter {

	/**
	 * getCount, getItem and getView call this list directly, so they need it non-null; isEmpty
	 * treats null as empty.
	 */
	private List<ItemDetails> filesList = null;
	private Context mContext;

	public AudioFileListAdapter(Context mContext, List<ItemDetails> filesList) {
		this.mContext = mContext;
		this.filesList = filesList;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public int getCount() {
		return filesList.size();
	}

	@Override
	public Object getItem(int i) {
		return filesList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AudioItemHolder holder;
		if (view == null) {
			// Inflating against the parent with attachToRoot set to false keeps the row layout's
			// params without adding the row to the parent here.
			view = inflater.inflate(R.layout.audio_file_item, viewGroup, false);

			holder = new AudioItemHolder();
			holder.icon = (ImageView) view.findViewById(R.id.file_image);
			holder.nameText = (TextView) view.findViewById(R.id.file_name);
			holder.sizeText = (TextView) view.findViewById(R.id.file_size);
			view.setTag(holder);
		} else {
			holder = (AudioItemHolder) view.getTag();
		}

		ItemDetails itemDetails = filesList.get(i);

		holder.icon.setImageResource(R.drawable.audio_msg);
		holder.nameText.setText(itemDetails.getName());
		// getSize() must hold a decimal byte count; any other text makes Long.parseLong throw
		// NumberFormatException.
		String fileSizeLong = ImageUtils.formatFileSize(Long.parseLong(itemDetails.getSize()), false);
		holder.sizeText.setText(fileSizeLong);
		return view;
	}

	/**
	 * A null or empty list counts as empty, which is what the owning AdapterView checks before it
	 * shows its empty view.
	 */
	@Override
	public boolean isEmpty() {
		return filesList == null || filesList.isEmpty();
	}

	static class AudioItemHolder {
		ImageView icon;
		TextView nameText;
		TextView sizeText;
	}
}
