/*
 * Lets the user pick one music track from the device media store and send it into the current chat
 * as a file message. onCreateView sets the list click handler and starts loadAudioFiles.
 * loadAudioFiles runs the query on a worker thread, then posts first a loading dialog and later
 * the filled adapter to the main thread through handler. A click reads the chosen ItemDetails back
 * from adapter and either refuses it by size or passes it to sendFileToChat. sendFileToChat builds
 * a ZangiFileInfo with buildFileInfo, serializes it to JSON with Jackson and hands a
 * ZangiMessageFile to the SMS service.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.AudioFileListAdapter;
import com.zalrebex.vauxtalk.model.ItemDetails;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.ProgressDialogHelper;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class AudioFileListFragment extends ZangiBaseFragment {

    private AudioFileListAdapter adapter;
    private ListView listView;
    private static final String TAG = AudioFileListFragment.class.getCanonicalName();


    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread, in the order
     * it was posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Passed to the loading dialog so that cancelling it leaves this screen through goBack().
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            goBack();
        }
    };

    private void loadAudioFiles() {
        // Captured on the calling thread before the worker starts, so the query uses the activity
        // that was attached when loading began.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted before the query runs, and the adapter runnable goes into the same queue
                // afterwards, so the dialog is shown before it is dismissed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.showDialog(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // The cursor reads below use positions in this array: 0 _ID, 1 ARTIST, 2 TITLE, 3
                // DATA, 4 DISPLAY_NAME, 5 DURATION, 6 SIZE, 7 ALBUM. Reordering the array changes
                // which column each setter receives.
                final String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM};
                // Only rows whose IS_MUSIC flag is non-zero are returned, in no requested sort
                // order.
                Cursor cursor = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                final java.util.List<ItemDetails> list = new ArrayList<>();
                while (cursor.moveToNext()){
                    ItemDetails file = new ItemDetails();
                    file.setTitle(cursor.getString(2));
                    file.setArtist(cursor.getString(1));
                    file.setAlbum(cursor.getString(7));
                    file.setFilePath(cursor.getString(3));
                    file.setSize(cursor.getString(6));
                    // The thumbnail field receives column 5, the DURATION value, as a string.
                    file.setThumbnail(cursor.getString(5));
                    file.setName(cursor.getString(4));
                    list.add(file);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The adapter field is assigned only here, on the UI thread, and
                        // onItemClick reads items from it by position.
                        listView.setAdapter(adapter = new AudioFileListAdapter(getActivity(), list));
                        ProgressDialogHelper.dismissDialog();
                    }
                });
            }
        }).start();
    }

    private void sendFileToChat(ItemDetails info) {
        ZangiFileInfo fileInfo = buildFileInfo(info);
        SmsConversation chatData = getSmsService().getCurrentConversation();
        ObjectMapper mapper = new ObjectMapper();
        String serialized = null;
        try {
            serialized = mapper.writeValueAsString(fileInfo);
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "cant serialize fileInfo !!!!");
            e.printStackTrace();
            // On a serialization failure the method returns before touching the conversation, so
            // no message is sent.
            return;
        }
        // Without a current chat, nothing is sent and only an error is logged. The click handler
        // still calls goBack().
        if (chatData == null) {
            Logger.error(TAG, "chatData is null !!!!!!!!!!!!!!!!!");
        } else {
            ZangiMessageFile msgFile = new ZangiMessageFile();
            msgFile.setTo(chatData.getJid());
            msgFile.setChat(chatData.getJid());
            msgFile.setIncoming(false);
            msgFile.setGroup(chatData.isGroup());
            msgFile.setFilePath(fileInfo.getFilePath());
            long ms = System.currentTimeMillis();
            msgFile.setTime(ms);
            msgFile.setMsg(fileInfo.getFullFileName());
            msgFile.setMsgInfo(serialized);
            // The id and the time share one clock reading. For ms = 12345 the id is "msgId12345",
            // so two sends in the same millisecond get equal ids.
            msgFile.setMsgId("msgId" + String.valueOf(ms));
            msgFile.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_FILE);
            getSmsService().sendMessageFile(msgFile);
        }
    }


    /**
     * Splits the display name at its last dot: "a.b.ogg" gives the name "a.b" and the type "ogg".
     * A name with no dot, or with only a leading dot such as ".x", keeps the whole name and gets
     * an empty type. The SIZE string is parsed with Long.valueOf, which throws
     * NumberFormatException if it is not a decimal number.
     */
    private ZangiFileInfo buildFileInfo(ItemDetails z) {
        ZangiFileInfo fileInfo = new ZangiFileInfo();
        String name = z.getName();
        int pos = name.lastIndexOf(".");
        if (pos > 0) {
            String uname = name.substring(0, pos);
            String ext = name.substring(pos + 1);
            fileInfo.setFileName(uname);
            fileInfo.setFilePath(z.getFilePath());
            fileInfo.setFileSize(Long.valueOf(z.getSize()));
            fileInfo.setFileType(ext);
        } else {
            fileInfo.setFileName(name);
            fileInfo.setFilePath(z.getFilePath());
            fileInfo.setFileSize(Long.valueOf(z.getSize()));
            fileInfo.setFileType("");
        }
        return fileInfo;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_file_list_fragment, null);
        listView = (ListView) view.findViewById(R.id.audio_file_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ItemDetails z = (ItemDetails) adapter.getItem(position);
                // The limit is 1024*1024*200 = 209,715,200 bytes, which int arithmetic holds
                // without overflow. A file of exactly that size is refused.
                if (Long.valueOf(z.getSize()) >= 1024 * 1024 * 200) {
                    showTextToast("File is too big");
                } else {
                    sendFileToChat(z);
                    // goBack() runs after sendFileToChat returns, whether or not a message was
                    // actually sent.
                    goBack();
                }
            }
        });
        // Loading starts only after listView is found, because the posted runnable sets the
        // adapter on it.
        loadAudioFiles();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
