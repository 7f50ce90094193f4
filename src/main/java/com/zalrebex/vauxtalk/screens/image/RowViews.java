package com.zalrebex.vauxtalk.screens.image;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a group-member row, kept as the row's tag: the name, the app-user mark, the
 * checkbox image and the avatar.
 */
public class RowViews {
	public TextView titleText;
	public ImageView firstImage;
	public ImageView secondImage;
	public ImageView thirdImage;
}
