/*
 * Lists one contact's phone numbers inside an alert dialog. The numbers to show are chosen once,
 * in the constructor, by a NumberFilter. getCount, getItem and getView then read that list by
 * position. getView recycles rows through a NumberItemHolder stored as the row's tag. Each row
 * shows the formatted number and an icon that is visible only when isZangi() is true.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

public class AledtDialogAdapter extends BaseAdapter {


	Drawable icon;
	Context context;
	/**
	 * Kept as a field rather than a local variable, so after each getView call it holds the views
	 * of the row just bound.
	 */
	NumberItemHolder holder;

	private List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();

	public AledtDialogAdapter(Context context, ZangiContact zangiContact, NumberFilter filter) {
		this.context = context;
		switch (filter) {
			case ALL:
				  // ALL takes the list returned by getNumbers() as it is. The other two filters
				  // add matching entries to the adapter's own list.
				  zangiNumbers = zangiContact.getNumbers();
				break;
			case ZANGI_CONTACTS:
					for (ZangiNumber number : zangiContact.getNumbers()) {
						if (number.isZangi()) {
							zangiNumbers.add(number);
						}
					}
					break;
			case NO_FAVORITES:
				for (ZangiNumber number : zangiContact.getNumbers()) {
					if (!number.isFavorite()) {
						zangiNumbers.add(number);
					}
				}
				break;
		}
	}

	@Override
	public int getCount() {
		return zangiNumbers.size();
	}

	@Override
	public Object getItem(int i) {
		return zangiNumbers.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position, so ids follow row order and not the number.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			// Inflated with a null parent, so the layout params on the root of alert_dialog_item
			// are not applied.
			view = inflater.inflate(R.layout.alert_dialog_item, null);

			holder = new NumberItemHolder();
			holder.zangiIcon = (TextView) view.findViewById(R.id.zangi_icon);
			holder.numberText = (TextView) view.findViewById(R.id.contact_number);
			view.setTag(holder);
		} else {
			holder = (NumberItemHolder) view.getTag();
		}

		// Visibility is set on both branches, so a recycled row never keeps the icon state of the
		// number it showed before.
		if (zangiNumbers.get(i).isZangi()) {
			holder.zangiIcon.setVisibility(View.VISIBLE);
		} else {
			holder.zangiIcon.setVisibility(View.GONE);
		}
		String number = AppUtils.formatPhoneNumber(zangiNumbers.get(i).getNumber());
		holder.numberText.setText(number);
		return view;
	}


	class NumberItemHolder {
		TextView zangiIcon;
		TextView numberText;
	}

	public enum NumberFilter {
		ALL,
		ZANGI_CONTACTS,
		NO_FAVORITES
	}

}
