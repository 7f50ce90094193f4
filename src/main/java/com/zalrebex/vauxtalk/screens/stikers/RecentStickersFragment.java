/*
 * Shows the recently used stickers in a grid and sends a tapped sticker to the chat. The list is
 * reloaded from the sticker service on each resume. It is also reloaded when a broadcast announces
 * a new recent sticker while the fragment is not the page shown to the user. The receiver is
 * registered in onResume and unregistered in onPause, so those two calls must stay paired. The
 * grid has six columns in landscape and three otherwise.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.ChatActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.model.sticker.StickerRequest;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.ArrayList;
import java.util.Locale;

public class RecentStickersFragment extends ZangiBaseFragment {

    private GridView gridView;
    private TextView emptyText;
    private BroadcastReceiver receiver;
    /**
     * Replaced by the service's list on each refresh.
     */
    private ArrayList<StickerRequest> recentStickers = new ArrayList<StickerRequest>();
    private RecentStickersGridAdapter adapter;
    /**
     * Last value given to setUserVisibleHint; while it is true, broadcasts do not reload the grid.
     */
    private boolean visible = false;

    public RecentStickersFragment(){
        // Required empty public constructor
    }

    /**
     * Sets a fresh adapter over the service's current list, then shows either the grid or the
     * empty-state text, never both.
     */
    private void refreshList() {
        recentStickers = getStickerService().getStickers();
        adapter = new RecentStickersGridAdapter(getActivity(), R.layout.recent_stickers_item, recentStickers);
        gridView.setAdapter(adapter);
        if (recentStickers.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        else{
            gridView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a new receiver on each call; onPause unregisters the one most recently stored in the
     * receiver field.
     */
    private void registerRecentReceiver() {
        receiver = new BroadcastReceiver() {


            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts on the update action whose new-sticker extra is true trigger a
                // reload.
                boolean isNewSticker = intent.getBooleanExtra(AppConstants.addNewRecentStickerAction, false);
                if (isNewSticker && !visible) {
                    refreshList();
                }
            }
        };
        getActivity().registerReceiver(receiver, new IntentFilter(AppConstants.updateRecentStickerListAction));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app language: the configured code, or the device language when the stored
        // value is "default".
        String langCode = getConfigService().getString(AppConstants.languageCodeKey, "default");
        if (!langCode.equals("default")){
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), langCode);
        }else {
            MainZangiActivity.setLocaleEn(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        }
        // Orientations that are neither landscape nor portrait keep the current column count.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(6);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setNumColumns(3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_stickers_view, container, false);
        gridView = (GridView) view.findViewById(R.id.recents_stickers_grid);
        emptyText = (TextView) view.findViewById(R.id.recent_stick_text_id);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped sticker as used and hands its image path to the chat fragment;
                // the cast requires the host activity to be a ChatActivity.
                StickerRequest stickerRequest = adapter.getItem(position);
                String rStickKey = stickerRequest.getKey();
                getStickerService().updateSticker(adapter.getItem(position), true);
                ((ChatActivity) getActivity()).getChatFragment().handleActionClick(3, null, "", 0, "",
                        getStickerService().getStickerCallback(adapter.getItem(position).getKey()).getImagePath(false), 0.0, 0.0);
            }
        });
        // Any orientation other than landscape gets three columns here.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(6);
        } else {
            gridView.setNumColumns(3);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerRecentReceiver();
        refreshList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
    }
}
