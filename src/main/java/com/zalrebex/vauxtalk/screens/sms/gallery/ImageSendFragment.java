/*
 * Shows the images chosen in the picker before sending: a horizontal strip of large previews, each
 * with a caption field and a close button, plus a grid of small thumbnails. onCreateView reads the
 * chosen paths from the gallery activity, and addFiles builds one message file and one preview per
 * path, so mediaFiles, uriList, selectedPositions and the strip's children share one index order.
 * The send button runs sendFiles, which reads each caption, addresses every file to the current
 * conversation, hands it to the messaging service and restarts the gallery activity. onDestroy
 * deletes thumbnail files and stores uriList back, so removals made here reach the picker.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.adapter.TumbnailGridAdapter;
import com.zalrebex.vauxtalk.extended.scrollview.CenterLockHorizontalScrollview;
import com.zalrebex.vauxtalk.extended.scrollview.CustomListAdapter;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.File;
import java.util.ArrayList;

public class ImageSendFragment extends ZangiBaseFragment {

    private CenterLockHorizontalScrollview centerScrollView;
    private GridView thumbnailGrid;
    private TumbnailGridAdapter tumbnailAdapter;
    private LinearLayout thumbnailsLayout;
    private LinearLayout sendingLayout;
    private static String className = ImageSendFragment.class.getCanonicalName();
    /**
     * Message files built in addFiles and passed to both the strip adapter and the grid adapter.
     */
    private ArrayList<ZangiMessageFile> mediaFiles = new ArrayList<>();
    /**
     * Ids of the previews still shown, in strip order; each id is the preview's index in uriList
     * when it was built, so after removals an id and its list index can differ.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private SmsConversation chatModel;
    /**
     * Paths from the gallery activity; the close button removes entries and onDestroy stores the
     * list back.
     */
    ArrayList<String> uriList;

    public ImageSendFragment() {
        setCurrentScreen(ScreenType.IMAGE_SEND_FRAGMENT);
        setJid(className);
    }

    /**
     * The work happens in onPostExecute on the UI thread, where caption fields can be read;
     * doInBackground is empty. Without a current conversation nothing is sent and no activity is
     * started.
     */
    private void sendFiles() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (chatModel != null) {
                    thumbnailGrid.setEnabled(false);
                    // Loops over uriList's size but reads mediaFiles at the same index, relying on
                    // both lists having equal length; the close handler removes from both
                    // together.
                    for (int i = 0; i < uriList.size(); i++) {
                        ZangiMessageFile elem = mediaFiles.get(i);
                        String desc = "";
                        // The caption is child 1 of the preview at the same index; a file without
                        // a thumbnail is sent with an empty caption.
                        if ((elem.getThumbnail(ZangiMainApplication.getContext()) != null) && (thumbnailsLayout.getChildAt(i) != null)) {
                            desc = ((EditText) ((LinearLayout) thumbnailsLayout.getChildAt(i)).getChildAt(1)).getText().toString();
                        }
                        elem.setFileDescription(desc);
                        elem.setTo(chatModel.getJid());
                        elem.setChat(chatModel.getJid());
                        elem.setIncoming(false);
                        elem.setGroup(chatModel.isGroup());
                        NotificationController.getInstance2().getMessagingService().sendFile(elem);
                    }
                    
                    // Previews are cleared before the gallery activity is restarted with CLEAR_TOP
                    // in its default state.
                    thumbnailsLayout.removeAllViews();
                    Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.DEFAULT);
                    getActivity().startActivity(intent);
                }
            }
        };
        asyncTask.execute();
    }


    /**
     * Relies on each preview keeping its caption at child index 1; called before the strip is
     * centered on another preview.
     */
    private void clearDescriptionFocus() {
        for (int i = 0; i < mediaFiles.size(); i++) {
            LinearLayout layout = (LinearLayout) thumbnailsLayout.getChildAt(i);
            if (layout != null) {
                EditText desc = (EditText) layout.getChildAt(1);
                if (desc != null) {
                    desc.clearFocus();
                }
            }
        }
    }

    /**
     * Builds one preview: a vertical layout holding a relative layout with the image and a 32 dp
     * close button at its top-left corner, and a caption field below. The id is the file's index
     * in uriList and is also appended to selectedPositions, which the close handler searches to
     * find the preview's current index.
     */
    private LinearLayout createThumbnailView(final ZangiMessageFile elem, final int id) {
        final LinearLayout thumbnailVerLayout = new LinearLayout(getActivity());
        RelativeLayout layout = new RelativeLayout(getActivity());
        thumbnailVerLayout.setId(id);
        thumbnailVerLayout.setOrientation(LinearLayout.VERTICAL);
        selectedPositions.add(id);
        thumbnailVerLayout.setClickable(true);
        ImageView thumb = new ImageView(getActivity());
        ImageView close = new ImageView(getActivity());
        final EditText disc = new EditText(getActivity());
        ViewUtils.setRtlTextDirection(disc);


        LinearLayout.LayoutParams linLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        linLayout.gravity = Gravity.CENTER;
        linLayout.setMargins(AppUtils.dpToPxSystem(3), 0, AppUtils.dpToPxSystem(3), 0);

        final int w = AppUtils.getDisplayWidth(getActivity());
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds this preview's current index by its id, then removes the preview, its
                // message file, its path and its id at that index so all four lists stay aligned.
                // Example: with ids [0,1,2], closing id 1 gives key 1 and childAt 0. When no
                // preview is left the activity is finished.
                int key = -1;
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (selectedPositions.get(i) == thumbnailVerLayout.getId()) {
                        key = i;

                        // Index to show next: the previous preview, or 0 when the first one was
                        // closed.
                        int childAt = (key == 0) ? key : key - 1;
                        thumbnailsLayout.removeView(thumbnailsLayout.getChildAt(key));
                        mediaFiles.remove(key);
                        uriList.remove(key);
                        tumbnailAdapter.updateItem(childAt);
                        clearDescriptionFocus();
                        // A childAt of 0 is passed as -1; any other value is passed as is.
                        centerScrollView.setCenter((childAt == 0) ? childAt - 1 : childAt);
                        // Checked before the id is removed, so 10 here means the list was at the
                        // ten-image limit; that case calls updateAdapter instead of
                        // notifyDataSetChanged.
                        if (selectedPositions.size() == 10) {
                            tumbnailAdapter.updateAdapter();
                        } else {
                            tumbnailAdapter.notifyDataSetChanged();
                        }
                        selectedPositions.remove(key);
                        if (selectedPositions.size() == 0) {
                            thumbnailsLayout.removeAllViews();
                            getActivity().finish();
                        }
                    }
                }
            }
        });
        RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(AppUtils.dpToPxSystem(32), AppUtils.dpToPxSystem(32));
        margin.setMargins(AppUtils.dpToPxSystem(5), AppUtils.dpToPxSystem(5), 0, 0);
        close.setBackgroundResource(R.drawable.close_tab);
        close.setLayoutParams(margin);
        layout.setLayoutParams(linLayout);
        // Caption width is the display width minus applyDimensionPx(16) so it fits the strip.
        int txtW = w - AppUtils.applyDimensionPx(16.0F, getResources());
        LinearLayout.LayoutParams descPar = new LinearLayout.LayoutParams(txtW, ViewGroup.LayoutParams.WRAP_CONTENT);
        disc.setHint(getResources().getString(R.string.file_picker_desc));
        disc.setHintTextColor(Color.parseColor("#CCCCCC"));
        disc.setTextColor(Color.parseColor("#D9000000"));
        disc.setLayoutParams(descPar);
        disc.setFocusable(false);
        disc.setFocusableInTouchMode(true);
        disc.setMaxLines(2);
        disc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        disc.setBackgroundResource(0);
        thumb.setBackgroundColor(Color.parseColor("#CCCCCC"));
        thumb.setImageBitmap(elem.getThumbnail(getActivity()));
        thumb.setLayoutParams(par);
        layout.addView(thumb);
        layout.addView(close);
        thumbnailVerLayout.addView(layout);
        thumbnailVerLayout.addView(disc);
        thumbnailVerLayout.setLayoutParams(linLayout);
        return thumbnailVerLayout;
    }

    /**
     * Builds one message file per uri. The message id is "msgId" followed by the current time in
     * milliseconds, moved forward when needed so that no two files share it. Type 1 is used here;
     * VideoPreviewFragment uses 2 for video.
     */
    private void addFiles(ArrayList<String> uriList) {
        if (uriList != null) {
            for (int i = 0; i < uriList.size(); i++) {
                String filePath = uriList.get(i);
                ZangiMessageFile elem = new ZangiMessageFile();
                elem.setFilePath(filePath);
                long currentTimeMillis = nextMsgTime();
                elem.setTime(currentTimeMillis);
                elem.setMsgId("msgId" + String.valueOf(currentTimeMillis));
                elem.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_IMAGE);
                // The preview id is i, the path's index in uriList at build time.
                thumbnailsLayout.addView(createThumbnailView(elem, i));
                mediaFiles.add(elem);
            }
            ArrayList<ZangiMessageFile> thumbs = mediaFiles;
           
            // Created after every file is added, so the grid starts with the full list.
            tumbnailAdapter = new TumbnailGridAdapter(getActivity(), thumbs);
            thumbnailGrid.setAdapter(tumbnailAdapter);
        }
    }

    /**
     * With more than one file, tapping a thumbnail that has an image clears caption focus and
     * centers the strip on it; tapping one without a thumbnail restarts the gallery activity at
     * its folder list. With one file, taps do nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (mediaFiles.size() > 1) {
                if (mediaFiles.get(position).getThumbnail(ZangiMainApplication.getContext()) != null) {
                    clearDescriptionFocus();
                    tumbnailAdapter.updateItem(position);
                    centerScrollView.setCenter(position);
                } else {
                    Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.GALLERY_FOLDERS);
                    getActivity().startActivity(intent);
                }
            }
        }
    };

    /**
     * Deletes the thumbnail files on a background thread. The copy covers every entry. A null or
     * empty list is skipped.
     */
    private void deleteThumbnails(final ArrayList<ZangiMessageFile> files) {
        if (files != null && !files.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ZangiMessageFile> copyList = new ArrayList<>(files);
                    for (ZangiMessageFile mesFile : copyList) {
                        File thumbnail = new File(mesFile.getThumbPath());
                        thumbnail.delete();
                    }
                }
            }).start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the strip, grid and overlay before addFiles fills them; the current conversation
        // is read once here, so sendFiles addresses files to the conversation that was open when
        // the view was built.
        View view = inflater.inflate(R.layout.image_file_send_fragment, null);

        centerScrollView = (CenterLockHorizontalScrollview) view.findViewById(R.id.horizontal_scroll_tumbnail);
        CustomListAdapter adapter = new CustomListAdapter(getActivity(), mediaFiles);
        centerScrollView.setAdapter(getActivity(), adapter);
        thumbnailGrid = (GridView) view.findViewById(R.id.image_gride_view);
        thumbnailsLayout = (LinearLayout) view.findViewById(R.id.tumbnails_horizontal_scroll_view_pager);
        sendingLayout = (LinearLayout) view.findViewById(R.id.sending_trans_layout);
        // When this is null, addFiles builds nothing and the grid gets no adapter.
        uriList = ZangiImagesGalleryFragmentActivity.getUriArray();
        Button send = (Button) view.findViewById(R.id.send_image_button);
        addFiles(uriList);
        ArrayList<ZangiMessageFile> thumbs = mediaFiles;
        thumbnailGrid.setOnItemClickListener(itemClickListener);
        chatModel = NotificationController.getInstance2().getMessagingService().getCurrentConversation();


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown before the task runs; sendFiles does not hide it again.
                sendingLayout.setVisibility(View.VISIBLE);
                sendFiles();
            }
        });

        return view;
    }

    /**
     * Starts thumbnail deletion in the background, hides the keyboard and stores the possibly
     * shortened uriList back so the picker sees removals.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteThumbnails(mediaFiles);
        hideKeyboard(thumbnailsLayout);
        com.zalrebex.vauxtalk.screens.sms.gallery.ZangiImagesGalleryFragmentActivity.setUriArray(uriList);
    }
    
}
