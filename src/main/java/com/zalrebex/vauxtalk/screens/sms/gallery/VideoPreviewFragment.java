/*
 * Previews one video picked from the gallery and sends it to the current conversation.
 * onCreateView reads the video entry from the activity arguments and calls addVideoFile, which
 * builds a single video message file and then setupVideo to show the entry's MediaStore thumbnail
 * as the view background. Tapping play removes that background, attaches the media controller and
 * starts playback; on completion the thumbnail and play button return and the controller is
 * detached. The send button runs an AsyncTask whose onPostExecute addresses each file with the
 * typed description and finishes the activity.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;

public class VideoPreviewFragment extends ZangiBaseFragment {

    private VideoView videoView;
    private MediaController mediaController;
    private Button playButton;
    /**
     * Read from the activity arguments; its videoId locates the thumbnail and its path is played
     * and sent.
     */
    VideoFilesFoldersFragment.VideoEntry videoEntry;
    private ImageView sendButton;
    private EditText descriptionField;
    private LinearLayout loadingLayout;
    private SmsConversation chatModel;
    private ZangiMessageFile videoFile;
    /**
     * Holds the file built by addVideoFile; the send handler iterates this list.
     */
    private ArrayList<ZangiMessageFile> videoFiles = new ArrayList<>();

    /**
     * Must run after videoView and playButton are found in onCreateView. The thumbnail is the mini
     * size from MediaStore for the entry's id, and the same drawable is put back when playback
     * ends.
     */
    private void setupVideo(String videoPath) {
        mediaController = new MediaController(getActivity());
        
        Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), 
                videoEntry.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        final Drawable thumbnailDrawable = new BitmapDrawable(getResources(), thumb);
        // setBackground needs API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            videoView.setBackground(thumbnailDrawable);
        } else {
            videoView.setBackgroundDrawable(thumbnailDrawable);
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });

        videoView.setVideoPath(videoPath);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(thumbnailDrawable);
                } else {
                    videoView.setBackgroundDrawable(thumbnailDrawable);
                }
                // Detached until play is tapped again, which attaches it before starting.
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
                videoView.setMediaController(mediaController);
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        });
        // The video has not been started at setup, so the play button is shown.
        if (!videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The loading overlay is hidden again when there is no current conversation, because
            // finish is only called inside the check.
            loadingLayout.setVisibility(View.VISIBLE);
            // doInBackground is empty; sending happens in onPostExecute on the UI thread, where
            // the description field can be read.
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    if (chatModel != null) {
                        for (int i = 0; i < videoFiles.size(); i++) {
                            ZangiMessageFile elem = videoFiles.get(i);
                            // Every file gets the same text from the single description field.
                            elem.setFileDescription(descriptionField.getText().toString());
                            elem.setTo(chatModel.getJid());
                            elem.setChat(chatModel.getJid());
                            elem.setIncoming(false);
                            elem.setGroup(chatModel.isGroup());
                            com.zalrebex.vauxtalk.NotificationController.getInstance2().getMessagingService().sendFile(elem);
                        }
                        getActivity().finish();
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            };
            asyncTask.execute();
        }
    };

    /**
     * The current millisecond time is used both as the file's time and, after "msgId", as its
     * message id. Called once from onCreateView, then prepares the player for the same path.
     */
    private void addVideoFile(String filePath) {
        videoFile = new ZangiMessageFile();
        videoFile.setFilePath(filePath);
        long currentTimeMillis = System.currentTimeMillis();
        videoFile.setTime(currentTimeMillis);
        videoFile.setMsgId("msgId" + String.valueOf(currentTimeMillis));
        videoFile.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_VIDEO);
        videoFiles.add(videoFile);
        this.setupVideo(filePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_preview_fragment, null);
        // Must be set before addVideoFile, which reads its path, and setupVideo, which reads its
        // id.
        videoEntry = getActivityArgs2().getParcelable("com.zalrebex.vauxtalk.ZANGI_GALLERY_VIDEO_OBJECT_PATH");
        // Read once here, so the send handler uses the conversation that was open when the view
        // was built.
        chatModel = NotificationController.getInstance2().getMessagingService().getCurrentConversation();
        videoView = (VideoView) view.findViewById(R.id.picker_video_view);
        playButton = (Button) view.findViewById(R.id.play_button_video_view);
        sendButton = (ImageView) view.findViewById(R.id.video_send_button);
        loadingLayout = (LinearLayout) view.findViewById(R.id.wating_trans_layout);
        descriptionField = (EditText) view.findViewById(R.id.video_desc);
        sendButton.setOnClickListener(sendClickListener);
        addVideoFile(videoEntry.path);
        return view;
    }

}
