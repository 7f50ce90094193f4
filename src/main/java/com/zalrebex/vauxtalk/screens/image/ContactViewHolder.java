package com.zalrebex.vauxtalk.screens.image;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;

/**
 * The views of a contact row: avatar, name, the app-user mark and the divider below.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {
	public ImageView avatarView;
	public TextView nameText;
	public View zangiIcon;
	public View dividerView;

	public ContactViewHolder(View v) {
		super(v);
		avatarView = (ImageView) v.findViewById(R.id.avatar_icon);
		nameText = (TextView) v.findViewById(R.id.contact_name);
		zangiIcon = v.findViewById(R.id.zangi_icon);
		dividerView = v.findViewById(R.id.divider_line);
	}
}
