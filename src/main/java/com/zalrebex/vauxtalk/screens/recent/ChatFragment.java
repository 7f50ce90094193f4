/*
 * Shows the recent-call list with a header holding two tabs, all recents and missed calls only,
 * and a menu item that clears the history. Each tab loads its list on its own AsyncTask through
 * getRecentService().getRecentItems(flag). The result goes through updateList2, which colours the
 * tabs and fills the adapter, and then enables or disables the clear item by list size. Broadcast
 * receivers registered in onCreateView trigger reloads or row refreshes. onResume reloads the
 * all-recents list and onPause cancels both tasks. The lifecycle order matters: onCreate builds
 * the adapter, onCreateView builds the header and listeners, onViewCreated attaches the listeners,
 * and onActivityCreated adds the header and sets the adapter.
 */
package com.zalrebex.vauxtalk.screens.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.RecentAdapter;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.image.AvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.List;

public class ChatFragment extends ZangiBaseFragment {

	/**
	 * Serves both as the log tag and as the jid passed to setJid in the constructor.
	 */
	private static final String TAG = ChatFragment.class.getCanonicalName();

	private BroadcastReceiver updateReceiver;
	private BroadcastReceiver contactReceiver;
	private BroadcastReceiver imageCacheReceiver;

	private View headerView;
	private ListView listView;
	private RecentAdapter adapter;

	private TextView allRecentView;
	private TextView missedCallsView;

	private LinearLayout progressLayout;

	private MenuItem clearMenuItem;
	/**
	 * Holds the wanted enabled state of the clear item, so onCreateOptionsMenu can apply it when
	 * the menu is built after a load has already finished.
	 */
	private boolean clearEnabled = true;

	/**
	 * The two tabs keep separate task references, so a running all-recents load does not block a
	 * missed-calls load, or the reverse; each reference is the latest task started, checked before
	 * a new start and cancelled in onPause.
	 */
	private AsyncTask<Void, Void, List<RecentGroup>> recentLoadTask;
	private AsyncTask<Void, Void, List<RecentGroup>> missedLoadTask ;

	private AvatarLoader avatarLoader;

	/**
	 * Built in onCreateView and attached to the list in onViewCreated, which runs after it.
	 */
	private OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;

	public ChatFragment() {
		setJid(TAG);
		setCurrentScreen(ScreenType.TAB_RECENT_T);
	}

	/**
	 * Resolves the theme's listPreferredItemHeight attribute and converts it to pixels with the
	 * display metrics; needs an attached activity, so it is called from onCreate.
	 */
	private int getListItemHeight2() {
		TypedValue value = new TypedValue();
		getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) value.getDimension(metrics);
	}

	/**
	 * On confirm it clears the stored recents, reloads quietly, broadcasts the badge intent and
	 * disables the clear item at once; the reload's onPostExecute later sets the item again from
	 * the real list size.
	 */
	private void showClearAllDialog() {
		DialogUtils.createAlertDialogBuilder(getActivity())
				.setTitle(R.string.delete_all)
				.setMessage(R.string.clear_history)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getRecentService().clearRecents();
						loadRecents(false);
						ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge"));
						setClearMenuEnabled(clearMenuItem, false);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Stores the state even when item is null, because the options menu may not exist yet.
	 */
	private void setClearMenuEnabled(MenuItem item, boolean enabled) {
		clearEnabled = enabled;
		if (item != null) {
			item.setEnabled(enabled);
		}
	}

	/**
	 * position is already an adapter index, shifted past the header by the caller. The title
	 * prefers the contact name, then the contact display number, then the raw recent number.
	 * Lookup and removal both use the number normalized with the country code, so the delete
	 * matches the same key the lookup used.
	 */
	private void showDeleteContactDialog(int position) {
		final RecentGroup recentGroup = (RecentGroup) getAdapter().getItem(position);
		ZangiContact contact = getSignalManager().getContactByNumber(PhoneNumberUtils.normalizeNumber(recentGroup.getNumber(), getCountryCode()));
		String number = recentGroup.getNumber();
		String title = AppUtils.formatPhoneNumber(contact != null ? contact.getName() != null ? contact.getName() : contact.getDisplayNumber() : number);
		DialogUtils.createAlertDialogBuilder(getActivity())
				.setTitle(title)
				.setMessage(R.string.delete_all_numbers)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getRecentService().removeRecent(PhoneNumberUtils.normalizeNumber(recentGroup.getNumber(), getCountryCode()));
						loadRecents(true);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * With an empty list no dialog is shown, so there is nothing to confirm.
	 */
	public void clearAllRecents() {
		if (getAdapter().getCount() > 0) {
			showClearAllDialog();
		}
	}

	public ListView getListView() {
		return listView;
	}

	public RecentAdapter getAdapter() {
		return adapter;
	}

	public void loadMissedRecents() {
		// Only a task that is running and not cancelled blocks a new one; a task cancelled in
		// onPause does not prevent a fresh load.
		if ((missedLoadTask != null) && (missedLoadTask.getStatus() == AsyncTask.Status.RUNNING) && !missedLoadTask.isCancelled()) {
			return;
		}

		Logger.i(TAG, "UPDATE_MISSED_RECENTS");
		missedLoadTask = new AsyncTask<Void, Void, List<RecentGroup>>() {

			@Override
			protected void onPreExecute() {
				progressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<RecentGroup> doInBackground(Void... arg0) {
				// The flag true is the one used for the missed tab, and onPostExecute shows the
				// result with isAll false.
				return getRecentService().getRecentItems(true);
			}

			@Override
			protected void onPostExecute(List<RecentGroup> recentList) {
				updateList2(recentList, false);
				// Clearing is offered only when the shown list has at least one entry.
				setClearMenuEnabled(clearMenuItem, recentList.size() > 0);
				progressLayout.setVisibility(View.GONE);
			}
		};
		missedLoadTask.execute();
	}

	public void setItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setItemLongClickListener(OnItemLongClickListener listener) {
		this.itemLongClickListener = listener;
	}

	public void updateList2(List<RecentGroup> newList, boolean isAll) {
		// getResources throws IllegalStateException when the fragment is not attached; the catch
		// logs it, and the adapter is still updated with the new list.
		try {
			setTabSelected(isAll);
		} catch (IllegalStateException ex) {
			Logger.e(TAG, "updateList() " + ex.toString());
		}

		getAdapter().update(newList);
	}

	public void setTabSelected(boolean isAll) {
		// The chosen tab gets white text and the enabled background, and the other tab gets gray
		// text and the disabled background.
		if (isAll) {
			allRecentView.setTextColor(getResources().getColor(R.color.color_white));
			missedCallsView.setTextColor(getResources().getColor(R.color.app_gray_2));

			allRecentView.setBackgroundResource(R.drawable.rounded_corners_enabled);
			missedCallsView.setBackgroundResource(R.drawable.rounded_corners_disabled);
		}
		else {
			allRecentView.setTextColor(getResources().getColor(R.color.app_gray_2));
			missedCallsView.setTextColor(getResources().getColor(R.color.color_white));

			missedCallsView.setBackgroundResource(R.drawable.rounded_corners_enabled);
			allRecentView.setBackgroundResource(R.drawable.rounded_corners_disabled);
		}
	}

	/**
	 * Requests while a load runs are dropped. The load is also skipped when the fragment is destroyed
	 * or detached.
	 */
	public void loadRecents(final boolean progress) {
		// Because onPause cancels the task, the check lets the reload from onResume go ahead
		// instead of dropping it.
		if ((recentLoadTask != null) && (recentLoadTask.getStatus() == AsyncTask.Status.RUNNING) && !recentLoadTask.isCancelled()) {
			return;
		}
		if (isDestroyed()) {
			return;
		}
		if (isDetached()) {
			return;
		}
		
		Logger.i(TAG, "UPDATE_ALL_RECENTS");
		recentLoadTask = new AsyncTask<Void, Void, List<RecentGroup>>() {
			@Override
			protected void onPreExecute() {
				// progress only decides whether the indicator appears; onPostExecute hides it
				// either way.
				if (progress) {
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			protected List<RecentGroup> doInBackground(Void... params) {
				return getRecentService().getRecentItems(false);
			}

			@Override
			protected void onPostExecute(List<RecentGroup> recentList) {
				// Checked again because the background query can outlast the fragment; a destroyed
				// or detached fragment must not touch its views.
				if (isDestroyed()) {
					return;
				}
				if (isDetached()) {
					return;
				}

				updateList2(recentList, true);
				setClearMenuEnabled(clearMenuItem, recentList.size() > 0);
				progressLayout.setVisibility(View.GONE);
			}
		};
		recentLoadTask.execute();
	}
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The header is added before setAdapter, which older ListView versions require; the header
		// then takes list position 0.
		if (headerView != null) {
			listView.addHeaderView(headerView);
		}

		listView.setAdapter(adapter);
	}
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Runs in onCreate, because both calls need getActivity to be non-null.
		avatarLoader = AvatarLoader.newInstance(getActivity(), getListItemHeight2(), R.drawable.chat_default_avatar);
		adapter = new RecentAdapter(this, getActivity(), getActivity());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tab_recent_menu, menu);
		// Applies the state left by any earlier load and keeps the item so later loads can toggle
		// it.
		clearMenuItem = menu.findItem(R.id.clear_calls).setEnabled(clearEnabled);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.screen_tab_recent, container, false);
		
		// Inflated without a parent; it becomes part of the list in onActivityCreated.
		headerView = View.inflate(getActivity(), R.layout.recent_tab_list_header, null);
		missedCallsView = (TextView) headerView.findViewById(R.id.missed_calls);
		allRecentView = (TextView) headerView.findViewById(R.id.all_recent);
		allRecentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tab colours change at once; the load later calls setTabSelected again
				// through updateList2 with the same value.
				setTabSelected(true);
				loadRecents(true);
			}
		});
		
		missedCallsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setTabSelected(false);
				loadMissedRecents();
			}
		});

		listView = (ListView) view.findViewById(R.id.list_view);
		progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
		progressLayout.setVisibility(View.GONE);

		OnItemClickListener itemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the list header
				int pos = position - 1;
				// Taps on the header give pos -1 and are ignored. Tapping the first recent row
				// gives position 1 and adapter index 0.
				if (pos >= 0) {
					// Opening any entry resets the stored missed-calls counter to 0 and broadcasts
					// the badge intent so the badge refreshes.
					getAccountManager().putInt(AppConstants.missedCallsTitle, 0);
					ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge"));
					// The selected group is stored both in the shared MainZangiActivity arguments
					// and in the intent extra passed to showFragment.
					MainZangiActivity.getArguments().putSerializable(AppConstants.recentGroupClassName, (RecentGroup) getAdapter().getItem(pos));
					reloadContacts().showFragment(RecentInfoFragment.class, new Intent().putExtra(AppConstants.recentGroupClassName, (RecentGroup) getAdapter().getItem(pos)), null, false);
				}
			}
		};
		OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 is the list header
				int pos = position - 1;
				if (pos >= 0) {
					showDeleteContactDialog(pos);
				}
				// Returning true consumes the long press, including on the header, so no item
				// click follows it.
				return true;
			}
		};

		setItemClickListener(itemClickListener);
		setItemLongClickListener(itemLongClickListener);

		// All three receivers are registered together, so a non-null updateReceiver means all
		// three must be unregistered before new ones replace them; this avoids double registration
		// when the view is rebuilt.
		if (updateReceiver != null) {
			getActivity().unregisterReceiver(updateReceiver);
			getActivity().unregisterReceiver(contactReceiver);
			getActivity().unregisterReceiver(imageCacheReceiver);
		}
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.d(TAG, "recent update");
				loadRecents(false);
			}
		};
		// All three receivers are registered here and unregistered when the view is recreated or in onDestroy.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("com.zalrebex.vauxtalk.UPDATE_RECENT_LIST_UI_KEY"));

		contactReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.d(TAG, "contct change recent update");
				// A contact change only redraws the rows from the current data and does not query
				// the recents again.
				getAdapter().notifyDataSetChanged();
			}
		};
		getActivity().registerReceiver(contactReceiver, new IntentFilter("com.zalrebex.vauxtalk.updateContactListUI"));

		imageCacheReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.d(TAG, "contct change recent update");
				// The avatar cache is cleared before the reload, so rebuilt rows fetch fresh
				// images.
				ContactAvatarLoader.getInstance().clearCache();
				loadRecents(false);
			}
		};
		getActivity().registerReceiver(imageCacheReceiver, new IntentFilter("com.zalrebex.vauxtalk.updateImageCache"));
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		getActivity().unregisterReceiver(updateReceiver);
		getActivity().unregisterReceiver(contactReceiver);
		getActivity().unregisterReceiver(imageCacheReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.clear_calls:
				clearAllRecents();
				break;
            default:
			    break;
		}
		// The clear action does not consume the event; the result of the superclass is returned
		// for every item.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		Logger.d(TAG, "!!! onPause");
		if (recentLoadTask != null) {
			// cancel(true) interrupts the background query; a cancelled AsyncTask does not run
			// onPostExecute, so a paused fragment gets no list update.
			recentLoadTask.cancel(true);
		}
		if (missedLoadTask != null) {
			missedLoadTask.cancel(true);
		}

		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume without the progress indicator, always on the all-recents tab.
		loadRecents(false);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		// Removes the divider under the header and sets the divider height between rows to zero.
		listView.setHeaderDividersEnabled(false);
		listView.setDividerHeight(0);
		if (Build.VERSION.SDK_INT >= 21) {
			listView.setNestedScrollingEnabled(true);
		}
	}
}
