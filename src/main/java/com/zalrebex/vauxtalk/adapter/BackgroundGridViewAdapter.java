/*
 * Fills a grid of background images and marks the one whose label matches the selected background
 * name. The same list is given to ArrayAdapter, which supplies the count and item lookup, while
 * getView reads from its own reference to that list. Cells recycle through a BackgroundItemHolder.
 * The mark is shown or hidden on every bind, so a recycled cell does not keep an old mark.
 */
package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.ImageItem;

import java.util.ArrayList;

public class BackgroundGridViewAdapter extends ArrayAdapter<ImageItem> {

	private Context context;
	private int layoutResourceId;
	private ArrayList<ImageItem> data = new ArrayList<ImageItem>();
	/**
	 * The label of the current background. It is compared with each item's label and must not be
	 * null.
	 */
	private String selectedBackground;

	public BackgroundGridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data, String selectedBackground) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.selectedBackground = selectedBackground;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BackgroundItemHolder holder = null;

		if (row == null) {
			// The context given to the constructor must be an Activity, or this cast throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new BackgroundItemHolder();
			holder.image = (ImageView) row.findViewById(R.id.item_image);
			holder.selectedMark = (ImageView) row.findViewById(R.id.item_image_select);
			row.setTag(holder);
		} else {
			holder = (BackgroundItemHolder) row.getTag();
		}

		ImageItem item = data.get(position);
		holder.image.setImageBitmap(item.getImage());

		// For example, with "beach" selected, only the item labeled "beach" shows the mark, and
		// every other cell hides it.
		if (selectedBackground.equals(item.getLabel())) {
			holder.selectedMark.setVisibility(View.VISIBLE);
		} else {
			holder.selectedMark.setVisibility(View.GONE);
		}
		return row;
	}

	private class BackgroundItemHolder {
		ImageView image;
		ImageView selectedMark;
	}
}
