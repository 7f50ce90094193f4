/*
 * Shows a grid of photo thumbnails for the photo entries put in the activity arguments, and lets
 * the user mark images to send. Selection lives in three arrays indexed by grid position (flags,
 * paths, ids), plus a count and a list of chosen paths restored from the gallery activity's static
 * storage when the view is created. A tap goes through toggleSelection, which caps the count at
 * ten, or at one during a call, an active AvSession or when opened from the account screen. The
 * select button calls finishPicking, which stores paths, ids and positions in the gallery activity
 * and starts it again in a send state.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.GalleryImageThumbnailAdapter;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.phone.PhoneScreenUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.signal.AvSession;

import java.util.ArrayList;
import java.util.Arrays;

public class GalleryImagePickerFragment extends ZangiBaseFragment {
    private static String className = GalleryImagePickerFragment.class.getCanonicalName();
    private GridView thumbnailGrid;
    GalleryImageThumbnailAdapter thumbnailAdapter;
    /**
     * Photos of the chosen folder, read in onCreateView; grid position i is photoEntries.get(i),
     * and the selection arrays use the same indexes.
     */
    ArrayList<GalleryFoldersFragment.PhotoEntry> photoEntries;
    private int itemCount;
    /**
     * Parallel arrays by grid position: selectedFlags marks a selected cell, selectedPaths holds
     * its path (an empty string after deselection) and selectedIds its adapter item id.
     */
    private boolean[] selectedFlags;
    private long[] selectedIds;
    private String[] selectedPaths;
    private TextView selectButton;
    private TextView selectedCountView;
    private TextView selectedLimitText;
    private LinearLayout loadingLayout;
    /**
     * Starts as the number of restored paths in onCreateView and is then changed by one per
     * accepted tap in toggleSelection.
     */
    private int selectedCount = 0;

    /**
     * Both lists are replaced in onCreateView by the lists held by the gallery activity, so these
     * initial empty lists matter only until then; selectedUris falls back to a new list when that
     * storage returns null.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private ArrayList<String> selectedUris = new ArrayList<>();
    private ArrayList<String> selectedIdStrings = new ArrayList<>();
    boolean fromMyAccount = false;


    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finishPicking(false);
        }

    };

    public GalleryImagePickerFragment() {
        setCurrentScreen(ScreenType.THUMBNAIL_GALLERRY_FRAGMENT);
        setJid(className);
    }
    /**
     * Marks as selected every entry whose path equals a previously chosen path, comparing each
     * stored path with each entry. Only the flags are set; selectedPaths and selectedIds stay
     * unset for those positions, and the restored paths remain in selectedUris.
     */
    private void restoreSelections(){
       if (selectedUris != null && selectedUris.size() > 0) {
            for (int i = 0; i < selectedUris.size(); i++) {
                for (int j = 0; j < photoEntries.size(); j++) {
                    if (photoEntries.get(j).path.equals(selectedUris.get(i))) {
                        selectedFlags[j] = true;
                    }
                }
            }
        }
        
    }
     
    private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The arrays are sized to the adapter count when the view is created. If the adapter
            // has grown since then, they are grown, keeping every flag, path and id.
            // selectedCount and selectedUris are kept.
            if (selectedFlags.length > position) {
                toggleSelection(position, id);
            } else {
                selectedFlags = Arrays.copyOf(selectedFlags, thumbnailAdapter.getCount());
                selectedPaths = Arrays.copyOf(selectedPaths, thumbnailAdapter.getCount());
                selectedIds = Arrays.copyOf(selectedIds, thumbnailAdapter.getCount());
                toggleSelection(position, id);
            }
        }
    };

    /**
     * Flips the selection at one position. Deselecting lowers the count, clears the flag, blanks
     * the path and drops the entry's path from selectedUris. Selecting is accepted only below the
     * limit; a refused tap changes no state but still refreshes the counter, button and cell.
     * Example: outside a call with 10 selected, an eleventh tap leaves the count at 10.
     */
    private void toggleSelection(int position, long id) {
        if (selectedFlags[position]) {
            selectedCount -= 1;
            thumbnailAdapter.initTumb(false, position);
            selectedFlags[position] = false;
            for (int i = 0; i < selectedUris.size(); i++) {
                if (selectedUris.get(i).equals(photoEntries.get(position).path)) {
                    selectedUris.remove(i);
                }
            }


            // An empty string, not null; finishPicking skips this position anyway because its flag
            // is now false.
            selectedPaths[position] = "";
        } else if (!PhoneScreenUtils.isInCall && !AvSession.hasActiveSession() && !fromMyAccount) {
            // Up to ten images may be selected here; in the other case only one.
            if (selectedCount < 10) {
                selectedCount += 1;
                selectedFlags[position] = true;
                thumbnailAdapter.initTumb(true, position);
                selectedPaths[position] = photoEntries.get(position).path;
                selectedIds[position] = id;
            }
        } else if (selectedCount < 1) {
            selectedCount += 1;
            thumbnailAdapter.initTumb(true, position);
            selectedFlags[position] = true;

            selectedPaths[position] = photoEntries.get(position).path;
            selectedIds[position] = id;
        }
        // The button is enabled only while at least one image is selected, and this runs on
        // refused taps too.
        selectedCountView.setText("" + selectedCount);
        if (selectedCount > 0) {
            selectButton.setEnabled(true);
        } else {
            selectButton.setEnabled(false);
        }
        thumbnailAdapter.updateItem(photoEntries.get(position));
    }

    /**
     * Returns false when there are no arguments, the key is absent or its value is not a Boolean.
     */
    public boolean isFromMyAccount() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            Object firstArg = bundle.get("com.zalrebex.vauxtalk.IS_FROM_MY_ACCOUNT");
            if (firstArg instanceof Boolean) {
                Boolean f = (Boolean) firstArg;
                if (f != null) {
                    return f;
                }
            }
        }
        return false;
    }


    /**
     * Adds each flagged position with a non-null path to selectedUris (first removing an equal
     * path so it is not listed twice), selectedPositions and selectedIdStrings, then hands all
     * three lists to the gallery activity. If selectedUris is still empty after the loop it
     * returns before storing anything. With ignoreSelection true the lists are stored but no
     * activity is started.
     */
    public void finishPicking(boolean ignoreSelection) {
        loadingLayout.setVisibility(View.VISIBLE);
        int countz = 0;
        for (int position = 0, size = selectedFlags.length; position < size; position++) {
            if (selectedFlags[position] && selectedPaths[position] != null) {
                if (selectedUris.size() > 0) {
                    for (int i = 0; i < selectedUris.size(); i++) {
                        if (selectedUris.get(i).equals(selectedPaths[position])) {
                            selectedUris.remove(i);
                        }
                    }
                }
                selectedUris.add("" + selectedPaths[position]);
                selectedPositions.add(position);
                selectedIdStrings.add("" + selectedIds[position]);
                countz++;
            }
        }


        // Also non-empty when only restored paths remain, because selectedUris began as the
        // activity's stored list.
        if (selectedUris.size() > 0) {
            ZangiImagesGalleryFragmentActivity.setUriArray(selectedUris);
            ZangiImagesGalleryFragmentActivity.setSelectedImageId(selectedIdStrings);
            ZangiImagesGalleryFragmentActivity.setSelectedImagePosition(selectedPositions);
        } else {
            return;
        }
        if (ignoreSelection)
            return;
        else {
            Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Written into the shared activity arguments before the start: the profile send state
            // when opened from the account screen, the fragment send state otherwise.
            getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", (fromMyAccount) ? ZangiImagesGalleryFragmentActivity.FILE_SEND_PROFILE : ZangiImagesGalleryFragmentActivity.FILE_SEND_FRAGMENT);
            // Only the first path becomes intent data; the full lists travel through the static
            // setters above.
            Uri uri = Uri.parse(selectedUris.get(0));
            intent.setData(uri);

            getActivity().startActivity(intent);

        }

    }

    /**
     * Builds the grid, sizes the selection arrays to the adapter count and then restores earlier
     * picks; the arrays must exist before restoreSelections and before any tap, which fixes this
     * order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {        
        fromMyAccount = isFromMyAccount();
        View rootView = null;
        rootView = inflater.inflate(R.layout.gallery_albums_grid_layout, null);
        thumbnailGrid = (GridView) rootView.findViewById(R.id.items_tumbnails_grid);
        photoEntries = getActivityArgs2().getParcelableArrayList("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE_OBJECT");
        selectButton = (TextView) rootView.findViewById(R.id.selectBtn);
        selectedCountView = (TextView) rootView.findViewById(R.id.selected_image_count);
        selectedLimitText = (TextView) rootView.findViewById(R.id.selected_image_limit_text);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.wating_trans_layout);
        thumbnailAdapter = new GalleryImageThumbnailAdapter(ZangiApplication.getContext(), photoEntries, getActivity(), thumbnailGrid);            
        thumbnailGrid.setAdapter(thumbnailAdapter);            
        thumbnailAdapter.notifyDataSetChanged();
        // Sized once here; gridItemClickListener grows the arrays if the adapter later reports
        // more items.
        itemCount = thumbnailAdapter.getCount();
        selectedPaths = new String[itemCount];
        selectedIds = new long[itemCount];
        selectedFlags = new boolean[itemCount];
        thumbnailGrid.setOnItemClickListener(gridItemClickListener);
        // selectedCount is taken from the restored path list just below, so the counter and button
        // reflect earlier picks.
        selectedPositions = ZangiImagesGalleryFragmentActivity.getSelectedImagePosition();
        selectedUris = ZangiImagesGalleryFragmentActivity.getUriArray();
        if(selectedUris!=null){
            selectedCount = selectedUris.size();
        }else {
            selectedUris = new ArrayList<>();
        }
        
        if (selectedCount > 0) {
            selectButton.setEnabled(true);
        } else {
            selectButton.setEnabled(false);
        }
        selectedCountView.setText("" + selectedCount);
        
        selectButton.setOnClickListener(itemClickListener);
        // Runs last, once selectedUris is non-null and the arrays are allocated.
        restoreSelections();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
