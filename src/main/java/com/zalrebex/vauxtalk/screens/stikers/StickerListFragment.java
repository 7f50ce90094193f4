/*
 * Shows the sticker packages for one tab and opens a package's preview when a row is tapped.
 * onCreateView reads the tab from the "SELECTION_TAB_LIST" argument and creates one list that both
 * the adapter and the click listener read, and loadStickers refills that list from a background
 * request. Three broadcast receivers are registered in onCreateView and unregistered in
 * onDestroyView. A finished download only redraws the rows, while a bucket-ready or
 * bucket-purchased broadcast fetches the whole list again. A tap stores the package id under
 * stickersGroupIdKey, which StickerPreviewFragment reads back, and then starts
 * StickerMarketActivity.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.StickerMarketActivity;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickerListFragment extends ZangiBaseFragment{

    private static String TAG = StickerListFragment.class.getCanonicalName();
    private ListView stickersListView;
    private StickersListAdapter adapter;
    /**
     * The adapter holds this same instance, so loadStickers changes its contents in place instead
     * of assigning a new list.
     */
    private ArrayList<StickerListItem> stickers;
    private BroadcastReceiver downloadReceiver;
    private FrameLayout progressLayout;
    private String selectionTab;
    private BroadcastReceiver purchaseReceiver;
    private BroadcastReceiver creditReceiver;

    /**
     * Called after every successful load and after each download-complete broadcast.
     */
    private void refreshAdapter(){
        adapter.update(stickers);
    }

    /**
     * The language is the stored languageCodeKey value unless that value is the "default"
     * sentinel. For example, a stored "de" is sent as is, while "default" falls back to the device
     * locale filtered through validLanguageOrDefault.
     */
    private void loadStickers(final String tab){
        progressLayout.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {
            @Override
            protected ServiceResult<StickersServiceResultItem> doInBackground(Void... params) {
                String defaultLoc = getConfigService().getString(AppConstants.languageCodeKey, "default");
                String curLanguage;
                if (!defaultLoc.equals( "default")) {
                    curLanguage = defaultLoc;
                } else {
                    curLanguage = PhoneNumberUtils.validLanguageOrDefault(Locale.getDefault().getLanguage());
                }
                return ZangiHttpService.getInstance().getPackageByCountry(tab, "android", curLanguage, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
                super.onPostExecute(result);
                // On a null result the progress layout stays visible and the previous rows are
                // kept.
                if (result != null){
                    List<StickerListItem> list = result.getBody().getStickers();
                    // Clearing and then adding keeps the list instance that the adapter and the
                    // click listener share. Assigning a new list here would leave both reading
                    // stale data.
                    stickers.clear();
                    stickers.addAll(list);
                    progressLayout.setVisibility(View.GONE);
                    refreshAdapter();
                }
            }
        }.execute();
    }

    /**
     * The class's canonical name is used as this screen's jid.
     */
    public StickerListFragment() {
        setCurrentScreen(ScreenType.STICKERS_LIST);
        setJid(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stickers_list_fragment, container, false);
        Bundle argBundle = getArguments();
        // The list must exist before the adapter is built, because the adapter is given this exact
        // instance.
        stickers = new ArrayList<>();
        progressLayout = (FrameLayout)rootView.findViewById(R.id.progress_layout_id);
        stickersListView = (ListView)rootView.findViewById(R.id.stickers_list_view);
        adapter = new StickersListAdapter(ZangiMainApplication.getContext(), getActivity(), stickers);
        stickersListView.setAdapter(adapter);

        // getArguments() must return a bundle here, so the fragment has to be created with
        // arguments. A missing key gives a null tab, which is passed on to the request unchanged.
        selectionTab = argBundle.getString("SELECTION_TAB_LIST");
        loadStickers(selectionTab);

        // This receiver only redraws rows so their download state changes; it does not refetch
        // anything.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isDownloded = intent.getBooleanExtra("download_complite", false);
                if (isDownloded) {
                    refreshAdapter();
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        // A bucket-ready broadcast triggers a full reload for the same tab.
        creditReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickers(selectionTab);
            }
        };
        getActivity().registerReceiver(creditReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));

        // A purchase broadcast, such as the one StickerPreviewFragment sends after a successful
        // payment, reloads the tab.
        purchaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickers(selectionTab);
            }
        };
        getActivity().registerReceiver(purchaseReceiver, new IntentFilter(AppConstants.stickerBucketPurchasedAction));

        stickersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the shared list, which matches the adapter's rows. The
                // long package id is narrowed to int, so ids above Integer.MAX_VALUE would wrap.
                getConfigService().putInt(AppConstants.stickersGroupIdKey, (int) stickers.get(position).getStickerPackageId());
                Intent startIntent = new Intent(getActivity(), StickerMarketActivity.class);
                // The preview state goes into getActivityArgs2() rather than into startIntent,
                // which carries no extras.
                getActivityArgs2().putInt("com.zalrebex.vauxtalk.STICKERS_SCREEN_STATE",StickerMarketActivity.STATE_STICKERS_BUCKET_PREVIEW);
                getActivity().startActivity(startIntent);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These calls pair with the registrations in onCreateView. Android throws
        // IllegalArgumentException when asked to unregister a receiver that is not registered, so
        // the two places must change together.
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(creditReceiver);
        getActivity().unregisterReceiver(purchaseReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
