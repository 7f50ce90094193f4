/*
 * Shows a grid of files shared in one or more chats, filtered by tab type and by search text when
 * a search is active. onCreateView reads the chat ids from the activity intent and the tab from
 * the arguments, with MEDIA as the default; it enables the search menu only for FILE and starts
 * the first load. Each loadMedia call runs on a new thread: it shows a progress dialog through the
 * main-thread handler, gathers files from storage for every id and posts a new adapter back.
 * loadGeneration discards superseded loads, and the loading flag, cleared in onDestroy, stops
 * posting once the fragment is gone. Tapping an item opens images and videos in the gallery
 * browser and opens voice or file items by their path.
 */
package com.zalrebex.vauxtalk.screens.sharedmedia;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.adapter.SharedMediaGridAdapter;
import com.zalrebex.vauxtalk.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.vauxtalk.screens.SharedMediaFragmentActivity.TabType;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.ProgressDialogHelper;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SharedMediaFragment extends ZangiBaseFragment {
    /**
     * Also used as the jid passed to setJid in the constructor.
     */
    private final String TAG = SharedMediaFragment.class.getCanonicalName();
    /**
     * Bound to the main looper so worker threads can post UI work through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cancelling the progress dialog leaves the screen through goBack.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            goBack();
        }
    };
    /**
     * volatile because it is written by each worker thread when it starts and by the main thread
     * in onDestroy, and read by the workers.
     */
    private volatile boolean loading = false;
    /**
     * Incremented on the main thread for each load; only the latest load may set the grid.
     */
    private int loadGeneration = 0;
    /**
     * Set once in onCreateView and reused by every search load, together with jids.
     */
    private TabType mediaType;
    private GridView mediaGrid;
    private String[] jids;

    public SharedMediaFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
    }

    /**
     * Only the FILE tab gets the options menu with search; every other tab, and a null tab, get no
     * menu.
     */
    private void setMenuForType(TabType type) {
        if (type != null) {
            switch (type) {
                case FILE:
                    setHasOptionsMenu(true);
                    break;
                default:
                    setHasOptionsMenu(false);
                    break;
            }
        }else{
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops a worker that finishes later from posting a grid update.
        loading = false;
        ProgressDialogHelper.dismissDialog();
        Logger.i(TAG,"onDestroy");
    }

    /**
     * Each call starts its own thread. Overlapping calls, e.g. one per keystroke, are not
     * cancelled, but only the most recent call sets the grid.
     */
    private void loadMedia(final TabType type, final String[] jidList,final String query) {
        // Incremented on the main thread before the thread starts. For example, the first load is
        // 1, typing "a" starts 2 and "ab" starts 3; if load 2 finishes after load 3 started, its
        // post finds loadGeneration 3 and returns.
        final int generation = ++loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loading = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is shown through the handler because the worker thread must
                        // not touch the UI.
                        ProgressDialogHelper.showDialog(getActivity(), "",
                                ZangiApplication.getContext().getResources().getString(R.string.default_progress_dialog_text),
                                true, true, cancelListener);
                    }
                });

                final List<ZangiMessageFile> files = new ArrayList<>();
                // Message type codes to query for the selected tab
                int[] mediaTypes;
                // The tab decides which message type codes are queried; FILE uses one code, and
                // MEDIA and any other tab use the same three codes.
                switch (type){
                    case FILE:
                        mediaTypes = new int[]{6};
                        break;
                    case MEDIA:
                        mediaTypes = new int[]{1, 2, 4};
                        break;
                    default:
                        mediaTypes = new int[]{1, 2, 4};
                        break;
                }
                for (String jid: jidList){
                    // Each id gets a fixed domain suffix before the storage query.
                    String jidl = jid+"@msg.chat.example";
                    // query is null on the first load and holds the search text after that; the
                    // results for all ids are joined in the order the ids arrive.
                    files.addAll(NotificationController.getInstance2().getStorageService()
                            .getMessageFiles(jidl,query,mediaTypes));
                }
                for (ZangiMessageFile f : files) {
                    // Called on the worker thread for each file before the adapter is built; the
                    // return value is not used.
                    f.getZangiFileInfo();
                }
                // After onDestroy, no adapter is set and the dialog is dismissed by onDestroy.
                if (loading){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // loadGeneration is read here on the main thread, where it is written,
                            // so the comparison sees the latest value. A stale load leaves the
                            // dialog for the newest load to dismiss.
                            if (generation != loadGeneration) {
                                return;
                            }
                            // Each finished load builds a new adapter that replaces the previous
                            // one.
                            SharedMediaGridAdapter adapter = new SharedMediaGridAdapter(ZangiMainApplication.getContext(), files);
                            mediaGrid.setAdapter(adapter);
                            ProgressDialogHelper.dismissDialog();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.def_text_color));
        searchAutoComplete.setHintTextColor(ContextCompat.getColor(getContext(), R.color.def_text_color_2));
        searchAutoComplete.setHint(R.string.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change starts a new load; only the newest one fills the grid.
                // Returning false leaves the default handling to the SearchView.
                loadMedia(mediaType, jids, newText);
                return false;
            }
        });
        // Uses the searchable configuration of the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_fragment, container, false);

        mediaGrid = (GridView) view.findViewById(R.id.items_tumbnails_grid);

        if (Build.VERSION.SDK_INT >= 21) {
            mediaGrid.setNestedScrollingEnabled(true);
        }

        // The ids come from the host activity's intent, not from the fragment arguments.
        jids = getActivity().getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey);
        Bundle arg = getArguments();

        if (arg != null && arg.containsKey("MEDIA_TYPE_BUNDLE_KEY")) {
            mediaType = (TabType) arg.getSerializable("MEDIA_TYPE_BUNDLE_KEY");
        }else{
            mediaType = TabType.MEDIA;
        }
        setMenuForType(mediaType);
        // The first load has no search filter.
        loadMedia(mediaType, jids, null);

        mediaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                ZangiMessageFile item = ((SharedMediaGridAdapter)mediaGrid.getAdapter()).getItem(position);

                // Images and videos open the gallery browser keyed by chat and message id; voice
                // and file items open by their stored path; any other type is ignored.
                switch (item.getMsgType()) {
                    case IMAGE:
                    case VIDEO: {
                        String jId = item.getChat();
                        String messageId = item.getMsgId();
                        Intent i = new Intent(getActivity(), ApplicationGalleryBrowser.class);
                        i.putExtra("message_jid", jId);
                        i.putExtra("message_id", messageId);
                        getActivity().startActivity(i);
                    }
                       break;
                    case VOICE:
                    case FILE: {
                        String filePath = item.getFilePath();
                        ImageUtils.openFile(filePath, getActivity());
                    }
                       break;
                    default:
                        break;
                }
            }

        });
        return view;
    }

}
