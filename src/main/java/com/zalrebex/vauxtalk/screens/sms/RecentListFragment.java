/*
 * Hosts a list whose adapter is a ForwardHistoryAdapter, and exposes an AvatarLoader sized to the
 * theme's preferred list-item height. onCreate builds the loader before onViewCreated creates the
 * adapter, so getRecentManager already returns it when the adapter is given this fragment. The
 * item click and long-click listeners are attached to the list view at that same point.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.ForwardHistoryAdapter;
import com.zalrebex.vauxtalk.screens.image.AvatarLoader;

public class RecentListFragment extends ListFragment {
	private static final String TAG = RecentListFragment.class.getSimpleName();
	private AvatarLoader recentManager;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private ForwardHistoryAdapter forwardAdapter;
	/**
	 * Resolves listPreferredItemHeight from the activity theme and converts it to whole pixels
	 * using the display metrics. For example, 64dp at density 2.0 gives 128.
	 */
	private int computeItemHeight() {
		TypedValue typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) typedValue.getDimension(metrics);
	}

	public AvatarLoader getRecentManager() {
		return recentManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Avatars are loaded at one row's height, with chat_default_avatar passed as the default
		// drawable.
		recentManager = AvatarLoader.newInstance(getActivity(), computeItemHeight(), R.drawable.chat_default_avatar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recent_list_fragment, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnItemClickListener(itemClickListener);
		getListView().setOnItemLongClickListener(itemLongClickListener);
		forwardAdapter = new ForwardHistoryAdapter(this, getActivity());
		setListAdapter(forwardAdapter);
	}
}
