/*
 * Finds office and text documents anywhere under external storage by walking the file tree, lists
 * them, and sends the chosen one into the current chat as a file message. loadDocuments runs
 * collectDocuments on a worker thread and posts a loading dialog and then the final adapter to the
 * main thread. collectDocuments walks the top level of the storage root and recurses through
 * scanDirectory into subfolders. checkDocument turns each matching file into a ZangiFileInfo and
 * appends it to fileList. A click reads that entry back from the adapter and either refuses it by
 * size or serializes it in sendFileToChat and goes back.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.DocumentListAdapter;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.ProgressDialogHelper;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;

public class DocumentListFragment extends ZangiBaseFragment {

    private DocumentListAdapter adapter;
    private ListView listView;
    /**
     * Computed once, when the fragment is constructed, as the external storage path with a
     * trailing '/' appended.
     */
    final String storageRoot = Environment.getExternalStorageDirectory().getPath() + '/';
    /**
     * collectDocuments starts this field as a fresh list on each load, so repeated loads on the
     * same instance do not accumulate entries.
     */
    private ArrayList<ZangiFileInfo> fileList = new ArrayList<>();
    /**
     * Matched with String.endsWith, which is case-sensitive, so "REPORT.PDF" is not picked up.
     * Each entry includes its leading dot.
     */
    private String[] extensions = new String[]{".docx", ".doc", ".rtf", ".pdf", ".csv", ".txt", ".pptx", ".ppt", ".xls", ".xlsx"};
    private static final String TAG = DocumentListFragment.class.getCanonicalName();


    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Passed to the loading dialog so that cancelling it leaves this screen through goBack().
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            goBack();
        }
    };

    /**
     * The ZangiFileInfo comes straight from the scan, so its size is the file length read while
     * scanning.
     */
    private void sendFileToChat(ZangiFileInfo fileInfo) {
        SmsConversation chatData = getSmsService().getCurrentConversation();
        ObjectMapper mapper = new ObjectMapper();
        String serialized = null;
        try {
            serialized = mapper.writeValueAsString(fileInfo);
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "cant serialize fileInfo !!!!");
            e.printStackTrace();
            return;
        }
        // With no current conversation, only an error is logged, and the click handler still goes
        // back.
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
            // For ms = 12345 the id becomes "msgId12345", so ids built in the same millisecond are
            // equal.
            msgFile.setMsgId("msgId" + String.valueOf(ms));
            msgFile.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_FILE);
            getSmsService().sendMessageFile(msgFile);
        }
    }

    /**
     * Walks every subfolder depth-first. Unlike the top level in collectDocuments, hidden folders
     * below it are entered too. listFiles() returns null for a folder it cannot read, and that
     * folder is then skipped.
     */
    private void scanDirectory(File pathFile) {
        if (pathFile != null) {
            File[] files = pathFile.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        checkDocument(file);
                    }
                }
            }
        }
    }

    private void checkDocument(File file) {
        // The break stops at the first matching extension, so a file is added at most once.
        for (String ext : extensions) {
            if (file.getName().endsWith(ext)) {
                ZangiFileInfo fileInfo = new ZangiFileInfo();
                String name = file.getName();
                // pos is at least 0 because the name ends with a dotted extension. "notes.txt"
                // gives the name "notes" and the type "txt", while a bare ".pdf" gives pos 0 and
                // keeps the whole name with an empty type.
                int pos = name.lastIndexOf(".");
                if (pos > 0) {
                    String ext1 = name.substring(pos + 1);
                    String uname = name.substring(0, pos);
                    fileInfo.setFileName(uname);
                    fileInfo.setFilePath(file.getPath());
                    fileInfo.setFileSize(file.length());
                    fileInfo.setFileType(ext1);
                } else {
                    fileInfo.setFileName(name);
                    fileInfo.setFilePath(file.getPath());
                    fileInfo.setFileSize(file.length());
                    fileInfo.setFileType("");
                }
                fileList.add(fileInfo);
                break;
            }
        }
    }

    // Hidden top-level folders of the storage root are skipped.
    public ArrayList<ZangiFileInfo> collectDocuments() {
        // fileList is replaced rather than cleared, so a list already handed to an adapter keeps
        // its entries.
        fileList = new ArrayList<>();
        System.out.println(storageRoot);
        if (storageRoot != null) {
            File pathFile = new File(storageRoot);
            File[] files = pathFile.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    System.out.println(file.getAbsolutePath());
                    if (file.isDirectory()) {
                        // Only folders are filtered by a leading dot; loose files directly in the
                        // root are checked whatever their names.
                        if (!file.getName().startsWith(".")) {
                            scanDirectory(file);
                        }
                    } else {
                        checkDocument(file);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Runs the scan off the main thread. The dialog and the adapter reach the UI through handler
     * in the order they are posted.
     */
    public void loadDocuments(int folderID){
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.showDialog(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // The returned list is the same object as fileList.
                final ArrayList<ZangiFileInfo> models = collectDocuments();
                // If the fragment has lost its activity during the scan, nothing more is posted,
                // so the adapter is not set and the dialog is not dismissed here.
                if (getActivity() == null || DocumentListFragment.this == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        listView.setAdapter(adapter = new DocumentListAdapter(getActivity(), models));
                        ProgressDialogHelper.dismissDialog();
                    }
                });
            }
        }).start();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_contact_list_fragment, null);
        listView = (ListView) view.findViewById(R.id.blocked_contact_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ZangiFileInfo z = (ZangiFileInfo) adapter.getItem(position);
                // The size comes from File.length(). The limit is 1024*1024*200 = 209,715,200
                // bytes, and a file of exactly that size is refused.
                if (z.getFileSize() >= 1024 * 1024 * 200) {
                    showTextToast("File is too big");
                } else {
                    sendFileToChat(z);
                    goBack();
                }
            }
        });
        // The scan starts only after listView and its click handler exist.
        loadDocuments(0);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
