/*
 * Loads the user's roaming numbers from the server into a single-choice list and checks each row
 * whose number is active. A tap asks the server to make that country's number active, and a long
 * press asks it to delete it. numbers holds the last loaded entries in the same order as the rows,
 * which lets a row position pick the country. load runs on every resume and after each change, so
 * the checks shown come from the server, not from the tap.
 */
package com.zalrebex.vauxtalk.screens.settings.roaming;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * The user's roaming numbers from the server, the active one checked. A tap makes a number the
 * active one, a long press deletes it; the list is loaded again after each change.
 */
public class RoamingListFragment extends ZangiBaseFragment {
    private static final String TAG = RoamingListFragment.class.getCanonicalName();
    private ListView listView;
    private FrameLayout loader;
    /**
     * Filled only by a successful load and kept as is when a load fails, so the rows and the
     * entries stay aligned.
     */
    private final ArrayList<ZangiRoamingNumber> numbers = new ArrayList<ZangiRoamingNumber>();

    public RoamingListFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is block_contact_list_fragment; only its list and progress views are
        // used here.
        View view = inflater.inflate(R.layout.block_contact_list_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.blocked_contact_list);
        loader = (FrameLayout) view.findViewById(R.id.loader_progress_bar);
        // Single choice lets the list check one row; a tap checks that row at once, before the
        // server answers.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                change(numbers.get(position).getCountry(), false);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                change(numbers.get(position).getCountry(), true);
                // Returning true consumes the long press, so it doesn't also count as a tap that
                // would activate the number.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreateView refreshes the list each time the screen comes
        // back, such as after adding a number.
        load();
    }

    private void load() {
        loader.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<Set<ZangiRoamingNumber>>>() {
            @Override
            protected ServiceResult<Set<ZangiRoamingNumber>> doInBackground(Void... params) {
                try {
                    return ZangiHttpService.getInstance().getRoamingNumbers(true);
                } catch (IOException e) {
                    Logger.error(TAG, "roaming list failed " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<Set<ZangiRoamingNumber>> result) {
                if (isDestroyed()) {
                    return;
                }
                loader.setVisibility(View.GONE);
                // A missing answer, a refused one or a null body keeps the previous rows and shows
                // a server error.
                if (result == null || !result.isOk() || result.getBody() == null) {
                    showToast(R.string.not_connected_server_error);
                    return;
                }
                numbers.clear();
                numbers.addAll(result.getBody());
                ArrayList<String> rows = new ArrayList<String>();
                for (ZangiRoamingNumber number : numbers) {
                    // Each row reads as the country, two spaces, then the number after a plus,
                    // e.g. "AM  +100200".
                    rows.add(number.getCountry() + "  +" + number.getNumber());
                }
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, rows));
                for (int i = 0; i < numbers.size(); i++) {
                    // In single choice mode, checking a row unchecks the others, so at most one
                    // row shows as active.
                    listView.setItemChecked(i, numbers.get(i).isActive());
                }
            }
        }.execute();
    }

    /**
     * Activates, or deletes, the roaming number of a country.
     */
    private void change(final String country, final boolean delete) {
        loader.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(Void... params) {
                try {
                    // One task serves both actions; the delete flag picks the server call.
                    return delete ? ZangiHttpService.getInstance().deleteRoamingNumber(country, true)
                            : ZangiHttpService.getInstance().setRoamingActive(country, true);
                } catch (IOException e) {
                    Logger.error(TAG, "roaming change failed " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                if (isDestroyed()) {
                    return;
                }
                // The list is reloaded even after a failure, which puts back the check that a
                // failed tap moved.
                if (result == null || !result.isOk()) {
                    showToast(R.string.not_connected_server_error);
                }
                load();
            }
        }.execute();
    }
}
