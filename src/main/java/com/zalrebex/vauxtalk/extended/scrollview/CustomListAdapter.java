package com.zalrebex.vauxtalk.extended.scrollview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;

/**
 * Thumbnails of the media files about to be sent, one square image each, for the centre-lock
 * strip.
 */
public class CustomListAdapter extends ArrayAdapter<ZangiMessageFile> {
	private final Activity activity;

	public CustomListAdapter(Activity activity, ArrayList<ZangiMessageFile> files) {
		super(activity, 0, files);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
		int size = (int) (64 * activity.getResources().getDisplayMetrics().density);
		view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setImageBitmap(getItem(position).getThumbnail(activity));
		return view;
	}
}
