/*
 * Sends and receives chat messages through the native ZangiWrapper layer, keeps each message's
 * stored record and status up to date through the presence service, and reports every change with
 * broadcast intents. Outgoing media is uploaded to Amazon S3 and incoming media is downloaded from
 * it with TransferUtility. Each transfer is recorded in activeTransfers, and one listener finds
 * the entry by transfer id to report progress and then finish or fail the message. Server events
 * arrive through the callback set in the constructor and are dispatched in onMessageEvent. Two
 * background threads re-check undelivered messages and repeat seen receipts on a growing delay.
 * Both threads loop only while running is true, so isAvailable must be called before they can do
 * any work.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.zalrebex.R;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatuses;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.SmsFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.util.video.CompressionJob;
import com.zalrebex.zangi.core.util.video.ImageCompressor;
import com.zalrebex.zangi.core.wrapper.MessageCallBack;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls such as getPresenceService, getMediaService, getNetworkEngine and getChatService are not
 * declared here, so they come from CoreServiceBase or its ancestors. The MessageService interface
 * methods form the entry points that the rest of the app calls.
 */
public class MessagingService extends CoreServiceBase implements MessageService {

    private static final String TAG = MessagingService.class.getCanonicalName();
    /**
     * Milliseconds, so one minute. It replaces the fourth back-off slot of both resenders when the
     * app is in the background, so a backgrounded app retries once a minute instead of every ten
     * seconds.
     */
    private int backgroundRetryDelay = 60000;// resend delay used while the app is in background
    /**
     * Set by isAvailable and cleared by isEnabled. Both resender loops test it on every pass, so
     * clearing it ends them once their current wait is over.
     */
    private boolean running = false;
    /**
     * Kept so that resumeResenders can call notify on the thread object. Each resender waits on
     * its own thread monitor, so this wakes it before its delay has run out.
     */
    private Thread messageResender = null;
    private Thread seenResender = null;
    /**
     * Guards against a second seen resender thread being started. The loop clears it once the
     * tracked message is gone from the unseen list or is marked seen-delivered.
     */
    private boolean seenResending = false;
    /**
     * Guards against a second message resender thread being started. The loop resets it to whether
     * any undelivered messages remain, and resumeResenders clears it before restarting the loop.
     */
    private boolean resending = false;
    /**
     * Set through setChatVisible. When true, every incoming text message is marked unread and
     * notified, and setMessageState returns at once when called with force.
     */
    private boolean chatVisible = false;
    private SmsConversation currentAccount;
    private String currentJid;
    /**
     * Created in the constructor with backslash escaping of any character allowed. It parses every
     * server event payload and writes all outgoing seen, status and typing JSON.
     */
    private ObjectMapper objectMapper = null;
    /**
     * The application context. All broadcasts and media lookups in this class go through it.
     */
    private Context context3 = ZangiApplication.getContext();

    //Amazon S3 transfer utility
    TransferUtility transferUtility;
    private AmazonS3Client s3Client;
    private TransferListener transferListener;
    /**
     * One entry per running S3 transfer, matched by the TransferObserver id. A ready flag of true
     * marks a download and false marks an upload. Entries are added just before the listener is
     * attached and are removed on error or after completion.
     */
    private ArrayList<SmsFileInfo> activeTransfers = new ArrayList<SmsFileInfo>();
    /**
     * Written only by setCurrentConversation, and it receives the jid that was current before the
     * switch, because it is read before prepareChat replaces it.
     */
    private String pendingJid;
    /**
     * Lock used only around thumbnail decoding and saving in the download completion path, so one
     * completion at a time builds a thumbnail.
     */
    Object transferLock = new Object();
    /**
     * True after a typing=true notice was sent. sendTyping uses it to send a stop notice only
     * after a start notice has gone out.
     */
    private boolean typingSent = false;
    /**
     * Small holder inside FileUploadTask. Its name receives the exception message when an upload
     * fails to start.
     */
    private class TransferHolder {
        String name = null;
        Uri uri = null;

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Registers the callback so that every native message event is routed to onMessageEvent. It
     * then builds the S3 client, the transfer utility and the shared listener, so transfers can
     * start as soon as the object exists.
     */
    public MessagingService() {
        objectMapper = new ObjectMapper();
        objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        ZangiWrapper.setMsgCallBack(new MessageCallBack() {

            @Override
            public void onEvent(MessageEvent msgEvent) {
                onMessageEvent(msgEvent);
            }
        });

        ClientConfiguration amzClientConfig = new ClientConfiguration();
        // On API levels below 18 the S3 client uses a single connection; on later levels it allows
        // three parallel connections.
        if (Build.VERSION.SDK_INT < 18) {
            amzClientConfig.setMaxConnections(1);
        } else {
            amzClientConfig.setMaxConnections(3);
        }
        // The client signs its requests with the static key pair from AppConstants. Uploads,
        // metadata checks and deletions all share this one client.
        s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.cloudAccessKey, AppConstants.cloudSecretKey), amzClientConfig);
        transferUtility = new TransferUtility(s3Client, context3.getApplicationContext());
        // Builds the first listener instance. downloadFile2 rebuilds it before every download, but
        // each instance reads the same outer fields, so any instance handles any transfer.
        initTransferListener();
    }

    /**
     * Handles a seen notice from the peer for one of our messages. Nothing happens when SHOW_SEEN
     * is off or the id matches no stored message. Otherwise the message is marked seen under its
     * sender and the chat and id are broadcast so the UI can update.
     */
    private void sendSeenBroadcast(InstantMessage inst) {
        if (!getPresenceService().getBoolean("SHOW_SEEN", true)) return;
        ZangiMessage msg = getPresenceService().getMessageById(inst.getMsgId());
        if (msg == null) {
            return;
        }
        getPresenceService().markSeen(msg.getFrom(), msg.getMsgId());
        Intent intent = new Intent("com.zalrebex.vauxtalk.INST_SEEN");
        intent.putExtra("jid", msg.getChat());
        intent.putExtra("msgId", msg.getMsgId());
        context3.sendBroadcast(intent);
    }

    /**
     * Fills in the routing fields of an incoming message before it is stored. The chat becomes the
     * sender and the recipient becomes the local jid.
     */
    private void prepareIncomingMessage(ZangiMessage msg, boolean unread) {
        msg.setChat(msg.getFrom());
        msg.setTo(getLocalJid());
        msg.setUnread(unread);
        // A missing or non-positive server time is replaced with the local clock, so stored
        // messages always sort with a real timestamp.
        if (msg.getTime() == null || msg.getTime() <= 0) {
            msg.setTime(System.currentTimeMillis());
        }
        getPresenceService().insertMessage(msg);
    }

    /**
     * Handles the server's acknowledgement of a seen receipt that we sent. markSeenDelivered is
     * the state that the seen resender checks through isSeenDelivered before it stops repeating
     * the receipt.
     */
    private void handleSeenResult(InstantMessage inst) {
        if (!getPresenceService().getBoolean("SHOW_SEEN", true)) return;
        ZangiMessage zmessage = getPresenceService().getMessageById(inst.getMsgId());
        if (zmessage == null) {
            return;
        }
        String username = inst.getFrom();
        String messageId = inst.getMsgId();
        if (username == null || messageId == null) return;
        // A bare username is given the fixed chat domain suffix, so it matches the full jid used
        // when the message was stored.
        if (!username.contains("@")) {
            username = username + "@msg.chat.example";
        }
        getPresenceService().markSeenDelivered(username, messageId);
    }

    /**
     * Counter used only by uniqueFileName. It is reset to zero after every call, so numbering
     * restarts at 1 for each new name.
     */
    int duplicateCount = 0;

    /**
     * Splits the name at its last dot and adds " (n)" before the extension until no file with that
     * name exists in FILES_DIR. For example, if report.pdf and report (1).pdf both exist, the
     * result is report (2).pdf. The key must contain a dot; without one the substring call throws,
     * and downloadFile2's catch turns that into a failed message.
     */
    private String uniqueFileName(String key) {
        String name = key.substring(0, key.lastIndexOf("."));
        String extension = key.substring(key.lastIndexOf("."));
        while (new File(StorageManager.FILES_DIR + key).exists()) {
            ++duplicateCount;
            key = name + " (" + duplicateCount + ")" + extension;
        }
        duplicateCount = 0;
        return key;
    }

    /**
     * The UPDATE action is used whenever a stored message's status or contents change.
     * broadcastMessageSend below uses a separate action for newly sent messages.
     */
    private void broadcastMessagesUpdate(ZangiMessage msg) {
        Intent intent = new Intent("com.zalrebex.vauxtalk.XMPP_MESSAGES_UPDATE");
        intent.putExtra("jid", msg.getChat());
        intent.putExtra("msgId", msg.getMsgId());
        context3.sendBroadcast(intent);
    }

    private void broadcastMessageSend(ZangiMessage msg) {
        Intent intent = new Intent("com.zalrebex.vauxtalk.XMPP_MESSAGES_SEND");
        intent.putExtra("jid", msg.getChat());
        intent.putExtra("msgId", msg.getMsgId());
        context3.sendBroadcast(intent);
    }

    /**
     * Shared failure path for every transfer step. It sets the failed status, saves it, and tells
     * listeners to redraw the message.
     */
    private void markFileFailed(ZangiMessageFile file) {
        Logger.e(TAG, "File loading fail " + file.getMsgId());
        file.setStatus(ZangiMessage.STATUS_FAILED);
        getPresenceService().updateMessage(file);
        broadcastMessagesUpdate(file);
    }

    /**
     * Picks a local file name for an incoming media message, confines it to FILES_DIR, creates an
     * empty target file and starts the S3 download. It then registers the transfer so the listener
     * can finish it. Image, video and voice files are named after the message id plus a fixed
     * extension, so a message with id abc and type VOICE is saved as abc.m4a.
     */
    private void downloadFile2(final ZangiMessageFile msg) {
        final String path = msg.getFileRemotePath();
        Logger.d(TAG, "!!!!! start download key=" + path);
        String name = msg.getMsgId();
        File out = null;
        try {
            switch (msg.getMsgType()) {
                case IMAGE:
                    name = name + ".jpg";
                    break;
                case VIDEO:
                    name = name + ".mp4";
                    break;
                case VOICE:
                    name = name + ".m4a";
                    break;
                case FILE:
                    // Generic files keep the sender's file name, read from the JSON in msgInfo.
                    // getName drops any directory part, and uniqueFileName avoids overwriting an
                    // earlier download with the same name.
                    ObjectMapper mapper = new ObjectMapper();
                    ZangiFileInfo fInfo = mapper.readValue(msg.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                    });
                    String fullName = fInfo.getFullFileName();
                    name = uniqueFileName(new File(fullName).getName());
                    break;
                // Any other type keeps the bare message id with no extension.
                default:
                    break;
            }

            ImageUtils.createAppDirectories();
            File target = new File(StorageManager.FILES_DIR, name);
            // The canonical parent must be FILES_DIR itself. A name that resolves elsewhere, for
            // example through "..", throws here and the catch marks the message failed.
            if (!isInFilesDir(target)) {
                throw new IOException("Invalid file name " + name);
            }
            out = target;
            // The file path is saved before the transfer starts. The completion handler sets it
            // again from the actual File object.
            msg.setFilePath(StorageManager.FILES_DIR + name);
            // Any earlier copy is removed so the download starts from an empty file.
            if (out.exists()) {
                out.delete();
            }

            // If createNewFile reports false, the file is opened for writing and closed again,
            // which creates it or truncates it to zero length. Any error there is swallowed.
            if (!out.createNewFile()) {
                try {
                    OutputStream localOut = new BufferedOutputStream(new FileOutputStream(out));
                    if (localOut != null) {
                        localOut.close();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            // A new listener is assigned on each download. Observers started earlier keep the
            // instance they were given, and all instances act on the same activeTransfers list.
            initTransferListener();
            TransferObserver observer = transferUtility.download(msg.getPictureBucket(), path, out);
            SmsFileInfo info = new SmsFileInfo();
            info.setFileId(observer.getId());
            info.setFileName(msg.getMsgId());
            info.setFile(out);
            info.setMessageFile(msg);
            // ready=true marks this entry as a download. The listener uses that flag to choose the
            // DOWNLOADING state and the download completion branch.
            info.setReady(true);
            info.setRemotePath(path);
            activeTransfers.add(info);
            // The listener is attached only after the entry is added, so the first callback can
            // already find it by id.
            observer.setTransferListener(transferListener);
        } catch (Exception e) {
            markFileFailed(msg);
            Logger.e(TAG, e.getMessage());
            Logger.e(TAG, "!!!!!Fail to download file down" + path);
            if (out != null) {
                out.delete();
            }
            return;
        }
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved first. Only files
     * placed directly in FILES_DIR pass; files in its subdirectories are rejected.
     */
    private static boolean isInFilesDir(File file) throws IOException {
        File dir = new File(StorageManager.FILES_DIR).getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir);
    }

    /**
     * Builds the one listener that serves both uploads and downloads. Each callback scans
     * activeTransfers for the entry whose file id equals the transfer id, and ids with no entry
     * are ignored.
     */
    private void initTransferListener() {
        transferListener = new TransferListener() {
            @Override
            public void onError(final int id, Exception ex) {
                ex.printStackTrace();
                for (int i = 0; i < activeTransfers.size(); i++) {
                    if (id == activeTransfers.get(i).getFileId()) {
                        markFileFailed(activeTransfers.get(i).getMessageFile());
                        transferUtility.cancel(id);
                        transferUtility.deleteTransferRecord(id);
                        activeTransfers.remove(activeTransfers.get(i));
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Free external storage is compared with the whole transfer size, not the bytes
                // still left. For example, with 50,000,000 bytes free and a 60,000,000-byte file,
                // every progress callback broadcasts memory full and cancels the transfer. This
                // check also runs for uploads.
                if (getAvailableStorage() <= bytesTotal) {
                    broadcastMemoryFull();
                    transferUtility.deleteTransferRecord(id);
                    transferUtility.cancel(id);
                    return;
                }
                int progress = 0;
                // Integer percentage with a guard against a zero total. For example, 2,500,000 of
                // 10,000,000 bytes gives 25.
                if (bytesTotal > 0) {
                    progress = (int) (bytesCurrent * 100 / bytesTotal);
                }
                for (int i = 0; i < activeTransfers.size(); i++) {
                    if (id == activeTransfers.get(i).getFileId()) {
                        final SmsFileInfo info = activeTransfers.get(i);
                        // Progress is reported under the message id, which is stored as the
                        // entry's file name, with the state chosen by the ready flag.
                        if (info.isReady()) {
                            broadcastTransferProgress(progress, MediaFileState.DOWNLOADING, info.getFileName(), info.getMessageFile().getMsgTypeOrdinal());
                        } else {
                            broadcastTransferProgress(progress, MediaFileState.UPLOADING, info.getFileName(), info.getMessageFile().getMsgTypeOrdinal());
                        }
                    }
                }
            }

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    for (int i = 0; i < activeTransfers.size(); i++) {
                        if (id == activeTransfers.get(i).getFileId()) {
                            final SmsFileInfo info = activeTransfers.get(i);
                            final String remotePath = info.getRemotePath();
                            // Download finished: the message record gets its local path, any
                            // duration, and delivered status, and the S3 object is then removed in
                            // the background.
                            if (info.isReady()) {
                                info.getMessageFile().setFilePath(info.getFile().getPath());
                                if (info.getMessageFile().getMsgType() == ZangiMessage.MessageType.IMAGE) {
                                    try {
                                        // The full image is decoded at thumbSizePx and saved in
                                        // TEMP_DIR under the message's file name. If that fails,
                                        // the message still completes without the thumbnail.
                                        synchronized (transferLock) {
                                            Bitmap thumb = ImageUtils.loadScaledBitmap(info.getMessageFile().getFilePath(), ImageUtils.thumbSizePx);
                                            ImageUtils.saveBitmap(StorageManager.TEMP_DIR + info.getMessageFile().getFileName(), thumb);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    info.getMessageFile().setFileDuration(0);
                                } else if (info.getMessageFile().getMsgType() == ZangiMessage.MessageType.VIDEO) {
                                    // Video thumbnails are built from the downloaded file, and the
                                    // duration comes from MediaPlayer.create. When create returns
                                    // null, the duration stays 0.
                                    info.getMessageFile().createThumbnails(context3);
                                    MediaPlayer mp = MediaPlayer.create(context3, Uri.parse(info.getMessageFile().getFilePath()));
                                    int duration = 0;
                                    if (mp != null) {
                                        duration = mp.getDuration();
                                    }
                                    info.getMessageFile().setFileDuration(duration);
                                } else {
                                    info.getMessageFile().setFileDuration(0);
                                }
                                info.getMessageFile().setStatus(ZangiMessage.STATUS_USER_DELIVERED);
                                getPresenceService().updateMessage(info.getMessageFile());
                                broadcastMessagesUpdate(info.getMessageFile());
                                // Asks the media scanner to index the new file so it shows up in
                                // the device gallery.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(info.getFile()));
                                context3.sendBroadcast(intent);

                                switch (info.getMessageFile().getMsgType()) {
                                    case IMAGE:
                                    case VIDEO:
                                        // For images and videos, the file at getThumbPath is
                                        // deleted once the full file is in place.
                                        String thumbPath = info.getMessageFile().getThumbPath();
                                        final File thumbnail = new File(thumbPath);
                                        if (thumbnail.exists()) {
                                            thumbnail.delete();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The entry is removed before the delete thread runs, so later
                                // callbacks for this id find nothing.
                                activeTransfers.remove(info);
                                // remove the downloaded file from the Amazon bucket
                                Thread thr = new Thread("AmazonDeleteThread") {
                                    @Override
                                    public void run() {
                                        try {
                                            // Waiting on the thread's own monitor acts as a
                                            // three-second sleep, since nothing calls notify on
                                            // this thread.
                                            synchronized (this) {
                                                wait(3000);
                                            }
                                            if (info.getMessageFile().isValidFile()) {
                                                Logger.d(TAG, "!!!!!S3Delete" + remotePath);
                                                s3Client.deleteObject("whitel/vauxtalk/vauxtalkfiletransfer", remotePath);
                                                broadcastTransferProgress(100, MediaFileState.DOWNLOADED, info.getFileName(), info.getMessageFile().getMsgTypeOrdinal());
                                            } else {
                                                Logger.e(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
                                                info.getMessageFile().setStatus(ZangiMessage.STATUS_FAILED);
                                                getPresenceService().updateMessage(info.getMessageFile());
                                                broadcastMessagesUpdate(info.getMessageFile());
                                            }
                                        } catch (Exception e) {
                                            markFileFailed(info.getMessageFile());
                                            Logger.e(TAG, "Can't delete file from amazon " + remotePath + e.getMessage(), e);
                                        }
                                    }
                                };
                                thr.start();
                            } else {
                                long tt = System.currentTimeMillis();
                                Logger.d("UPDATE_MESSAGE_DUR", "START_UPDATE  =========  " + tt);
                                info.getMessageFile().setFileRemotePath(info.getMessageFile().getFrom() + "/" + info.getMessageFile().getMsgId());
                                info.getMessageFile().setStatus(ZangiMessage.STATUS_NOT_SENT);
                                getPresenceService().updateMessage(info.getMessageFile());
                                broadcastMessagesUpdate(info.getMessageFile());
                                tt = System.currentTimeMillis() - tt;
                                Logger.d("UPDATE_MESSAGE_DUR", "END_UPDATE  =========  " + tt);
                                // Confirms the upload before sending the chat message.
                                // getObjectMetadata throws if the object is absent, and a length
                                // that differs from the recorded file size also fails the message.
                                // On success, saveMessage sends the message JSON, UPLOADED is
                                // broadcast, and the temporary image or video copy is deleted.
                                Thread thr = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            long s3Size = s3Client.getObjectMetadata("whitel/vauxtalk/vauxtalkfiletransfer", info.getRemotePath()).getContentLength();
                                            long fileSize = info.getMessageFile().getFileSize();
                                            if (!s3Client.doesObjectExist("whitel/vauxtalk/vauxtalkfiletransfer", info.getRemotePath()) || s3Size != fileSize) {
                                                markFileFailed(info.getMessageFile());
                                            } else {
                                                saveMessage(info.getMessageFile());
                                                broadcastTransferProgress(100, MediaFileState.UPLOADED, info.getFileName(), info.getMessageFile().getMsgTypeOrdinal());
                                                switch (info.getMessageFile().getMsgType()) {
                                                    case IMAGE:
                                                    case VIDEO:
                                                        String filePath = info.getMessageFile().getTmpFilePath();
                                                        final File file = new File(filePath);
                                                        if (file.exists()) {
                                                            file.delete();
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } catch (Exception e) {
                                            Logger.e(TAG, e.getMessage());
                                            markFileFailed(info.getMessageFile());
                                        }
                                        // The entry is removed on both success and failure, after
                                        // the check has finished.
                                        activeTransfers.remove(info);
                                    }
                                });
                                thr.start();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Runs on its own thread from retryFileTransfer. It picks the file to upload, compresses a
     * video first when its temporary copy is missing, makes sure the bucket exists, and then
     * starts the upload and registers the transfer.
     */
    private class FileUploadTask implements Runnable {
        NamedTimer timer;
        private ZangiMessageFile message;
        private MessagingService service;
        private AmazonS3Client s3Client;

        private FileUploadTask(ZangiMessageFile msg, MessagingService messagingService, AmazonS3Client client) {
            message = msg;
            service = messagingService;
            s3Client = client;
        }

        @Override
        public void run() {
            final TransferHolder holder = new TransferHolder();
            File fileToUpload = null;
            boolean isCancelled = false;
            try {
                // Images and videos upload their temporary copy, while voice and generic files
                // upload the stored file path. Any other type leaves fileToUpload null, and the
                // first use below throws into the catch, which marks the message failed.
                switch (message.getMsgTypeOrdinal()) {
                    case ZangiMessage.MESSAGE_TYPE_IMAGE: //picture
                        fileToUpload = new File(message.getTmpFilePath());
                        break;
                    case ZangiMessage.MESSAGE_TYPE_VIDEO: //video
                        fileToUpload = new File(message.getTmpFilePath());
                        break;
                    case ZangiMessage.MESSAGE_TYPE_VOICE: //audio
                    case ZangiMessage.MESSAGE_TYPE_FILE:
                        fileToUpload = new File(message.getFilePath());
                        break;
                }

                // A video whose temporary copy does not exist goes through compression before the
                // upload.
                if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO && !fileToUpload.exists()) {

                        // When the compressor's isAvailable returns true, the message is failed
                        // and the task returns without any broadcast.
                        if (ImageCompressor.getInstance().isAvailable()) {
                            message.setStatus(ZangiMessage.STATUS_FAILED);
                            getPresenceService().updateMessage(message);
                            return;
                        }
                        // The STATUS_COMPRESS value is saved before the work starts. isAvailable
                        // later fails any file message still left in this status.
                        message.setStatus(ZangiMessage.STATUS_COMPRESS);
                        getPresenceService().updateMessage(message);
                        int status = 0;
                        CompressionJob job = new CompressionJob();
                        job.sourcePath = message.getTmpFilePath();
                        job.destPath = message.getFilePath();
                        job.message = message;
                        ImageCompressor.getInstance().compress(job, message.getFilePath());
                        // compress writes to the file path. If the size it reached equals the
                        // target size, or the API level is below 18, that output becomes the file
                        // to upload. Otherwise a scale factor is computed and compressJob decides
                        // the status, 0 on success and -1 on failure.
                        if (job.currentSize == job.targetSize || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            fileToUpload = new File(message.getFilePath());
                        } else {
                            job.scaleFactor = ImageCompressor.getInstance().computeScale(job);
                            status = ImageCompressor.getInstance().compressJob(job) ? 0 : -1;
                        }

                        // After a successful compression, the size of the compressed file is
                        // recorded and COMPRESSED is broadcast. isCancelled is then set and stored
                        // on the transfer entry.
                        if (status == 0) {
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                            message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
                            message.setFileSize(fileToUpload.length());
                            getPresenceService().updateMessage(message);
                            service.broadcastTransferProgress(0, MediaFileState.COMPRESSED, message.getMsgId(), message.getMsgTypeOrdinal());
                            isCancelled = true;
                        } else if (status < 0) {
                            if (status == -4) {
                                fileToUpload.delete();
                                message.setStatus(ZangiMessage.STATUS_FAILED);
                                getPresenceService().updateMessage(message);
                            } else {
                                message.setStatus(ZangiMessage.STATUS_FAILED);
                                getPresenceService().updateMessage(message);
                            }
                            service.broadcastTransferProgress(0, MediaFileState.COMPRESS_FAILED, message.getMsgId(), message.getMsgTypeOrdinal());
                            return;
                        }
                }

                // The bucket is created when it does not exist yet, so the upload below has a
                // target.
                if (!s3Client.doesBucketExist(message.getPictureBucket())) {
                    s3Client.createBucket(message.getPictureBucket());
                }

                // A missing source file is raised as an exception, so the catch marks the message
                // failed instead of starting an empty transfer.
                if (!fileToUpload.exists()) {
                    throw new Exception("FILE TO SEND DOES NOT EXIST");
                }

                // The key sender/messageId matches the remote path that sendFile stores. The
                // completion handler checks the object's metadata under this same key.
                final TransferObserver observer = transferUtility.upload(message.getPictureBucket(), message.getFrom() + "/" + message.getMsgId(), fileToUpload);
                SmsFileInfo info = new SmsFileInfo();
                info.setFileId(observer.getId());
                info.setFileName(message.getMsgId());
                // ready=false marks this entry as an upload, so the listener reports UPLOADING and
                // uses the upload completion branch.
                info.setReady(false);
                info.setRemotePath(message.getFrom() + "/" + message.getMsgId());
                info.setMessageFile(message);
                info.setCancelled(isCancelled);
                activeTransfers.add(info);
                observer.getId();
                observer.setTransferListener(transferListener);
            } catch (Exception e) {
                Logger.e(TAG, "!!!!!Fail file upload");
                holder.setName(e.getMessage());
                markFileFailed(message);
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void broadcastMemoryFull() {
        Intent intent = new Intent("com.zalrebex.vauxtalk.FULL_MEMORY");
        context3.sendBroadcast(intent);
    }

    /**
     * Reads the local identity from the network engine settings under a fixed key. It returns null
     * when that setting is absent.
     */
    private String getLocalJid() {
        return getNetworkEngine().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    @Override
    public int saveMessage(ZangiMessage message) {
        int status = -1;
        if (message.getTo() != null && message.getTo().length() != 0) {
            Logger.d(TAG, "!!!!!Sending message " + message.toJson());
            if (getMediaService().isRegistered()) {
                status = ZangiWrapper.sendMessage(message.toJson().getBytes(Charset.forName("UTF-8")));
            }
            startMessageResender();
        } else {
            Logger.e(TAG, "Jid not specified!!!!!" + message.toJson());
        }
        return status;
    }

    @Override
    public ZangiMessage sendTextMessage(String remoteJID, String msg, boolean isGoup) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(remoteJID);
        message.setChat(remoteJID);
        message.setFrom(getLocalJid());
        message.setMsg(msg);
        message.setIncoming(false);
        message.setGroup(isGoup);
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_TEXT);
        long date = System.currentTimeMillis();
        message.setTime(date);
        message.setMsgId("msgId" + String.valueOf(date));
        updateMessage(message);
        saveMessage(message);
        broadcastMessageSend(message);
        return message;
    }

    @Override
    public ZangiMessage sendLocationMessage(String remoteJID, String payload, boolean isGoup, String msg) {
        final ZangiMessage message = new ZangiMessage();
        message.setTo(remoteJID);
        message.setChat(remoteJID);
        message.setFrom(getLocalJid());
        message.setIncoming(false);
        message.setGroup(isGoup);
        message.setMsg(msg);
        message.setMsgInfo(payload);
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_LOCATION);
        long date = System.currentTimeMillis();
        message.setTime(date);
        message.setMsgId("msgId" + String.valueOf(date));
        updateMessage(message);
        saveMessage(message);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (getMediaService().isRegistered()) {
                    getPresenceService().saveLocationImage(message);
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                broadcastMessageSend(message);
            };

        }.execute();
        return message;
    }

    @Override
    public ZangiMessage createMessageForJid(String msg, boolean isGroup, String jid) {
        if (currentAccount != null && currentAccount.getJid() != null) {
            // msg goes in as the payload and jid as the message text, because of the parameter
            // order of sendLocationMessage.
            return sendLocationMessage(currentAccount.getJid(), msg, isGroup, jid);
        } else return null;
    }

    @Override
    public void clearMessages() {
        resumeResenders();
    }

    /**
     * The state's group selects the broadcast action: convert, download or upload. All three carry
     * the same four extras, so receivers read progress, state, message id and type the same way.
     */
    public void broadcastTransferProgress(int progress, MediaFileState state, String messageId, int messageType) {
        Intent i = null;
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                i = new Intent("com.zalrebex.vauxtalk.MEDIA_FILE_CONVERT");
                break;
            case DOWNLOADED:
            case DOWNLOADING:
            case DOWNLOAD_FAILED:
                i = new Intent("com.zalrebex.vauxtalk.MEDIA_FILE_DOWNLOAD");
                break;
            case UPLOADING:
            case UPLOADED:
            case UPLOAD_FAILED:
                i = new Intent("com.zalrebex.vauxtalk.MEDIA_FILE_UPLOAD");
                break;
        }
        i.putExtra("com.zalrebex.vauxtalk.MEDIA_FILE_PROGRESS", progress);
        i.putExtra("com.zalrebex.vauxtalk.MEDIA_FILE_STATE", state);
        i.putExtra("com.zalrebex.vauxtalk.MESSAGE_ID", messageId);
        i.putExtra("com.zalrebex.vauxtalk.MESSAGE_TYPE", messageType);
        context3.sendBroadcast(i);
    }

    /**
     * States are grouped three per action: the compress states, the download states and the upload
     * states. broadcastTransferProgress relies on this grouping.
     */
    public static enum MediaFileState {
        COMPRESSING,
        COMPRESSED,
        UPLOADING,
        DOWNLOADING,
        UPLOADED,
        DOWNLOADED,
        COMPRESS_FAILED,
        DOWNLOAD_FAILED,
        UPLOAD_FAILED
    }

    /**
     * Roster, presence and end events, along with null events, are dropped. Instant messages
     * handle seen notices, online status and typing. Instant results handle seen acknowledgements.
     * Every other event is parsed as a chat message and handled by event type.
     */
    public void onMessageEvent(MessageEvent event) {
        if (event == null || event.getEventType() == null ||
                event.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_ROSTER) ||
                event.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE) ||
                event.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }
        InstantMessage model = null;
        ZangiMessage msg = null;
        final RtmpEventType type = event.getEventType();
        Logger.d(TAG, "!!!!!Message type = " + type);
        Logger.d(TAG, "!!!!!MessageEvent from server " + event.getMessage());
        InstMessageType instMessageType = null;
        if (type.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                model = objectMapper.readValue(event.getMessage(), new TypeReference<InstantMessage>() {
                });
                instMessageType = event.getInstMessageType();
                // A seen notice updates the stored message, and an online-status notice is passed
                // to the UI as a whole object.
                if (instMessageType.equals(InstMessageType.ZLMessage_SEEN)) {
                    sendSeenBroadcast(model);
                } else if (instMessageType.equals(InstMessageType.ZLUser_ONLINESTATUS)) {
                    Intent intent = new Intent("com.zalrebex.vauxtalk.INST_MESSAGES_RECEIVED");
                    intent.putExtra("com.zalrebex.vauxtalk.INST_MESSAGE_OBJECT", model);
                    context3.sendBroadcast(intent);
                } else if (!StringUtils.isEmpty(getCurrentJid()) && model != null && !StringUtils.isEmpty(model.getFrom())) {
                    if (getCurrentJid().startsWith(model.getFrom()) || (!StringUtils.isEmpty(model.getAlias()) && getCurrentJid().startsWith(model.getAlias()))) {
                        Intent intent = new Intent("com.zalrebex.vauxtalk.INST_MESSAGES_RECEIVED");
                        // Composing sends typing=1 and paused sends typing=0. Any other type is
                        // broadcast without a typing extra.
                        if (instMessageType.equals(InstMessageType.ZLMessage_COMPOSING)) {
                            intent.putExtra("com.zalrebex.vauxtalk.typing", 1);
                        } else if (instMessageType.equals(InstMessageType.ZLMessage_PAUSED)) {
                            intent.putExtra("com.zalrebex.vauxtalk.typing", 0);
                        }
                        context3.sendBroadcast(intent);
                    }
                }
            } catch (final Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        } else if (type.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
            try {
                instMessageType = event.getInstMessageType();
                if (instMessageType.equals(InstMessageType.ZLMessage_SEEN)) {
                    model = objectMapper.readValue(event.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    handleSeenResult(model);
                }
            } catch (final Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        } else {
            try {
                msg = objectMapper.readValue(event.getMessage(), new TypeReference<ZangiMessage>() {
                });
            } catch (final Exception e) {
                // When JSON parsing fails, the message is built from the raw text through the
                // String constructor instead.
                Logger.e(TAG, e.getMessage(), e);
                msg = new ZangiMessage(event.getMessage());
            }
            // The stored copy, if any, with the same id. The status cases update this copy, not
            // the parsed event.
            final ZangiMessage msg2 = getPresenceService().getMessageById(msg.getMsgId());
            switch (type) {
                // A delivery confirmation goes back for every incoming message before any other
                // check, so duplicates are confirmed again. A FAKE message is confirmed as FAKE
                // and then ignored.
                case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE: {
                    ZangiMessage confirm = new ZangiMessage();
                    confirm.setMsgId(msg.getMsgId());
                    if (ZangiMessage.MessageType.FAKE.equals(msg.getMsgType())) {
                        confirm.setMsgType("FAKE");
                    }
                    confirm.setFrom(msg.getFrom());
                    sendDeliveryReply(confirm);
                    if (!ZangiMessage.MessageType.FAKE.equals(msg.getMsgType())) {
                        String unstripped = PhoneNumberUtils.stripDomain(msg.getFrom());
                        boolean found = false;
                        // The sender is replaced by the alias jid when that alias is already
                        // known: as a contact, from stored messages, as a conversation, or as the
                        // number of the active call.
                        if (!"".equals(msg.getAliasJid())) {
                            if (!msg.getFrom().equals(msg.getAliasJid())) {
                                String stripped = PhoneNumberUtils.stripDomain(msg.getAliasJid());
                                if (getChatService().getContactByNumber(stripped) != null || getPresenceService().getMessages(msg.getAliasJid(), 1, 0).size() > 0 || getPresenceService().getConversation(stripped) != null
                                        || (AvSession.hasActiveSession() && AvSession.getActiveSession().getCallInfo() != null && stripped.equals(AvSession.getActiveSession().getCallInfo().getCallNumber()))) {
                                    msg.setFrom(msg.getAliasJid());
                                }
                            }
                        }
                        msg.setIncoming(true);
                        // The message counts as unread and is notified when the screen is off, the
                        // app is in the background, the chat flag is set, or a call is active.
                        // Otherwise it is notified only if it comes from someone other than the
                        // current jid. For example, with the app in front and that sender's chat
                        // open, the message is stored as read.
                        boolean notify = !ZangiApplication.isDeviceScreenOn() || ServiceEngine.getInstance().isBackground() || chatVisible || AvSession.hasActiveSession();
                        if (!notify) {
                            notify = !msg.getFrom().equals(getCurrentJid());
                        }
                        // A message id that is already stored is skipped completely, so a resent
                        // message is neither stored twice nor notified twice.
                        found = getPresenceService().getMessageById(msg.getMsgId()) != null;
                        if (!found) {
                            if (msg.isFileMessage()) {
                                // For files, extra holds the stripped sender and the message id,
                                // in the same sender/id shape as the S3 key.
                                msg.setExtra(unstripped + "/" + msg.getMsgId());
                            }
                            Logger.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + notify);
                            msg.setUnread(notify);
                            prepareIncomingMessage(msg, notify);
                            MsgNotification msgNotification = new MsgNotification();
                            ZangiContact contact = null;
                            // Senders whose stripped id starts with the fixed service prefix are
                            // shown under a fixed label. Everyone else is shown by number with a
                            // plus prefix, and that value is also used to look up the contact.
                            String contactName = PhoneNumberUtils.stripDomain(msg.getFrom()).startsWith("vauxtalk")
                                    ? "Messenger"
                                    : PhoneNumberUtils.addPlusPrefix(msg.getFrom());
                            contact = getChatService() != null ? getChatService().getContactByNumber(contactName) : contact;
                            msgNotification.a(msg.getFrom());
                            // The contact's name is used only when the label parses as a number
                            // and a contact was found. Otherwise the label itself is shown.
                            long number = StringUtils.parseLong(contactName, -1);
                            if (number == -1) {
                                msgNotification.c(contactName);
                            } else {
                                msgNotification.c(contact == null ? contactName : contact.getName());
                            }
                            msgNotification.b(contactName);
                            msgNotification.d(msg.getMsg());
                            // Media, location and sticker messages get a fixed localized text
                            // instead of their body, which is used only for plain text.
                            if (msg.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_LOCATION) {
                                msgNotification.d(context3.getString(R.string.send_location_message));
                            } else if (msg.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
                                msgNotification.d(context3.getString(R.string.send_image_message));
                            } else if (msg.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
                                msgNotification.d(context3.getString(R.string.send_video_message));
                            } else if (msg.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VOICE) {
                                msgNotification.d(context3.getString(R.string.send_audio_message));
                            } else if (msg.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_STICKER) {
                                msgNotification.d(context3.getString(R.string.send_sticker));
                            } else {
                                msgNotification.d(msg.getMsg());
                            }
                            // The received broadcast for a location is sent only after its map
                            // image has been saved in the background.
                            if (msg.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_LOCATION) {
                                final ZangiMessage locationMessage = msg;
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        getPresenceService().saveLocationImage(locationMessage);
                                        return null;
                                    }

                                    protected void onPostExecute(Void model) {
                                        Intent intent = new Intent("com.zalrebex.vauxtalk.XMPP_MESSAGES_RECEIVED");
                                        intent.putExtra("message", locationMessage);
                                        intent.putExtra("jid", locationMessage.getFrom());
                                        intent.putExtra("username", PhoneNumberUtils.stripDomain(locationMessage.getFrom()));
                                        intent.putExtra("time", locationMessage.getTime());
                                        context3.sendBroadcast(intent);
                                    }
                                }.execute();
                            } else if (msg.isFileMessage()) {
                                // Incoming media is copied into a file message so it can be stored
                                // with file fields. Images and videos get a thumbnail decoded from
                                // the Base64 data in msgInfo.
                                final ZangiMessageFile messageFile = new ZangiMessageFile();
                                messageFile.setFrom(msg.getFrom());
                                messageFile.setTo(msg.getTo());
                                messageFile.setMsgId(msg.getMsgId());
                                messageFile.setChat(msg.getChat());
                                messageFile.setIncoming(msg.isIncoming());
                                messageFile.setTime(msg.getTime());
                                messageFile.setMsg(msg.getMsg());
                                messageFile.setMsgTypeByInt(msg.getMsgTypeOrdinal());
                                messageFile.setMsgInfo(msg.getMsgInfo());
                                messageFile.setFileSize(msg.getFileSize());
                                messageFile.setUnread(msg.isUnread());
                                messageFile.setExtra(msg.getExtra());
                                switch (messageFile.getMsgType()) {
                                    case IMAGE:
                                    case VIDEO:
                                        messageFile.createThumbnailFromBase64(msg.getMsgInfo());
                                        break;
                                    default:
                                        break;
                                }
                                getPresenceService().updateMessage(messageFile);
                                Intent intent = new Intent("com.zalrebex.vauxtalk.XMPP_MESSAGES_RECEIVED");
                                intent.putExtra("message", messageFile);
                                intent.putExtra("jid", messageFile.getFrom());
                                intent.putExtra("username", PhoneNumberUtils.stripDomain(messageFile.getFrom()));
                                intent.putExtra("time", messageFile.getTime());
                                context3.sendBroadcast(intent);
                                Logger.d(TAG, "!!!!!Network type" + ServiceEngine.getInstance().getMediaService().getNetworkStatus());
                                // An incoming video is not fetched automatically when
                                // getMediaService().getNetworkStatus() returns 0 or the video is larger than
                                // 20,000,000 bytes. In that case it is marked failed. Every other
                                // file starts downloading through downloadFile.
                                if (messageFile.getMsgType().equals(ZangiMessage.MessageType.VIDEO) && ((ServiceEngine.getInstance().getMediaService().getNetworkStatus() == 0) || (messageFile.getFileSize() > 20000000))) {
                                    markFileFailed(messageFile);
                                    Logger.e(TAG, "!!!!!Fail to download file");
                                } else {
                                    downloadFile(messageFile);
                                }
                            } else {
                                Intent intent = new Intent("com.zalrebex.vauxtalk.XMPP_MESSAGES_RECEIVED");
                                intent.putExtra("message", msg);
                                intent.putExtra("jid", msg.getFrom());
                                intent.putExtra("username", PhoneNumberUtils.stripDomain(msg.getFrom()));
                                intent.putExtra("time", msg.getTime());
                                context3.sendBroadcast(intent);
                            }

                            // found is always false inside this block, so the condition reduces to
                            // notify. The unread notification and the tab badge update are sent
                            // together.
                            if (notify && !found) {
                                Intent intent = new Intent("com.zalrebex.vauxtalk.XMPP_NOTIFICATION_UNREAD_MSG");
                                intent.putExtra(AppConstants.unreadMsgAction, msgNotification);
                                intent.putExtra("com.zalrebex.vauxtalk.QUICK_SMS_VALUE_SERIALIZABLE", msg.getMsgId());
                                context3.sendBroadcast(intent);
                                context3.sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenTabSms.badge"));
                            }
                        }
                    }
                }
                break;
                // Reply to the resender's status check. A status of 1 means the server has the
                // message, and 0 means it should be sent again. Events for ids that are not stored
                // are ignored.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                    if (msg2 != null) {
                        int status = msg.getMsgStatus();
                        Logger.d(TAG, "!!!!!Status from server " + status);
                        if (status == 1) {
                            // Status is only raised, never lowered. A message already at a higher
                            // status is left alone. For files, msgInfo (the encoded thumbnail set
                            // in sendFile) is cleared once the server has the message.
                            if (msg2.getMsgStatus() < ZangiMessage.STATUS_SERVER_DELIVERED) {
                                msg2.setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
                                msg2.setDelivered(true);
                                if (msg2.isFileMessage()) {
                                    msg2.setMsgInfo("");
                                }
                                getPresenceService().updateMessage(msg2);
                                broadcastMessagesUpdate(msg2);
                            }
                        } else if (status == 0) {
                            // File messages whose status is below -1 are not resent. Other file
                            // messages get their remote path rebuilt from sender and id before the
                            // JSON goes out again.
                            if (msg2.isFileMessage() && msg2.getMsgStatus() < -1) {
                                break;
                            }
                            if (msg2.isFileMessage()) {
                                msg2.setFileRemotePath(msg2.getFrom() + "/" + msg2.getMsgId());
                            }
                            ZangiWrapper.sendMessage(msg2.toJson().getBytes(Charset.forName("UTF-8")));
                            Logger.d(TAG, "!!!!!Send again " + msg2.toJson());
                        }
                    }
                    break;
                // The server accepted our message. Unless the reply is marked blocked or marks the
                // recipient as a user of the service, a broadcast reports that the recipient is
                // not a user. The status is raised the same way as a status-1 check.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                    if (msg2 != null) {
                        if (!msg.isBlock() && !msg.isZangi()) {
                            Intent intent = new Intent("com.zalrebex.vauxtalk.NOT_ZANGI_USER");
                            intent.putExtra("com.zalrebex.vauxtalk.SERIALIZABLE_OBJECT", msg);
                            context3.sendBroadcast(intent);
                        }
                        if (msg2.getMsgStatus() < ZangiMessage.STATUS_SERVER_DELIVERED) {
                            msg2.setStatus(ZangiMessage.STATUS_SERVER_DELIVERED);
                            msg2.setDelivered(true);
                            if (msg2.isFileMessage()) {
                                msg2.setMsgInfo("");
                            }
                            getPresenceService().updateMessage(msg2);
                            broadcastMessagesUpdate(msg2);
                        }
                    }
                    break;
                // The recipient confirmed delivery. Stored incoming messages are ignored. For
                // outgoing ones, native processing of the id is ended, and the stored copy is
                // marked delivered and read.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE: {
                    if (msg2 != null && msg2.isIncoming()) {
                        break;
                    }
                    ZangiWrapper.messageProcessEnd(msg.getMsgId());
                    if (msg2 != null) {
                        msg2.setUnread(false);
                        msg2.setDelivered(true);
                        msg2.setStatus(ZangiMessage.STATUS_USER_DELIVERED);
                        getPresenceService().updateMessage(msg2);
                        broadcastMessagesUpdate(msg2);
                    }
                }
                break;
                // Unlike the other cases, this sets user-delivered status without checking the
                // current status first. Native processing is then ended only for ids that are not
                // stored as incoming.
                case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:
                    if (msg2 != null) {
                        msg2.setStatus(ZangiMessage.STATUS_USER_DELIVERED);
                        msg2.setUnread(false);
                        msg2.setDelivered(true);
                        if (msg2.isFileMessage()) {
                            msg2.setMsgInfo("");
                        }
                        getPresenceService().updateMessage(msg2);
                        broadcastMessagesUpdate(msg2);
                    }
                    if (getPresenceService().getMessageById(msg.getMsgId()) != null && getPresenceService().getMessageById(msg.getMsgId()).isIncoming()) {
                        break;
                    }
                    ZangiWrapper.messageProcessEnd(msg.getMsgId());
                    break;
            }
        }
    }

    /**
     * When both threads exist, notify cuts their current wait short so the next check runs now.
     * When either is missing, the resending flag is cleared so startMessageResender can start a
     * new loop. The seen resender is not restarted here.
     */
    private void resumeResenders() {
        if (seenResender != null && messageResender != null) {
            synchronized (seenResender) {
                seenResender.notify();
            }
            synchronized (messageResender) {
                messageResender.notify();
            }
            Logger.d(TAG, "resend threads notified");
        } else {
            resending = false;
            startMessageResender();
        }
    }

    @Override
    public void sendFile(ZangiMessageFile message) {
        message.setFrom(getLocalJid());
        try {
            String tmpPath = message.getFilePath();
            if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
                ImageUtils.createAppDirectories();
                String filePath = message.getMsgId() + message.getFileName();
                ImageUtils.copyOrCompressImage(context3, tmpPath, filePath);
            }

            if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
                message.createThumbnails(context3);
            }
            File inFile = new File(message.getTmpFilePath());
            message.setFileSize(inFile.length());
            message.setExtra(tmpPath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());

            String encoded = ImageUtils.encodeThumbnailBase64(message);
            if (encoded != null) {
                message.setMsgInfo(encoded);
            } else {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }
            message.setMsg(message.getFileDescription());

            // A new id is stored with the current time. A retried message keeps its first time and
            // has only its record updated.
            if (getPresenceService().getMessageById(message.getMsgId()) == null) {
                message.setTime(System.currentTimeMillis());
                updateMessage(message);
            } else {
                getPresenceService().updateMessage(message);
            }

            broadcastMessageSend(message);
            // retryFileTransfer starts the upload to S3.
            retryFileTransfer(message);

        } catch (Exception e) {
            markFileFailed(message);
            Logger.e(TAG, "!!!!!Fail to send file" + e.getMessage());

        }
    }

    @Override
    public void setCurrentConversation(SmsConversation account) {
        currentAccount = account;
        setPendingJid(getCurrentJid());
        if (account == null) {
            prepareChat((String)null);
        } else {
            prepareChat(account.getJid());
        }
    }

    @Override
    public void prepareChat(String jid) {
        Logger.d(TAG, "!!!!!Set Current JID=" + jid);
        currentJid = jid;
    }

    @Override
    public void setMessageState(final String username, boolean force, final boolean lastOnly) {
        if (!getPresenceService().getBoolean("SHOW_SEEN", true)) return;
        if (force && chatVisible) return;
        if (username == null) return;
        String jid = username;
        if (!username.contains("@")) {
            jid = jid + "@msg.chat.example";
        }

        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String username = params[0];
                List<ZangiMessage> all = getPresenceService().getUnseenIncoming(username);
                if (lastOnly) {
                    if (all.size() > 0) {
                        ZangiMessage msg = all.get(all.size() - 1);
                        sendMessageSeen(msg.getFrom(), msg.getMsgId());
                    }
                } else {
                    for (ZangiMessage message : all) {
                        sendMessageSeen(message.getFrom(), message.getMsgId());
                    }
                }
                return null;
            };
        }.execute(jid);
    }

    @Override
    public void requestUsersStatus(final ArrayList<String> ids) {
        if (getMediaService().isRegistered()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (ids != null && !ids.isEmpty()) {
                        try {
                            ZangiWrapper.requestUsersStatus(objectMapper.writeValueAsString(new InstMessageRequestStatuses(ids)));
                        } catch (final Exception e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                    return null;
                };


            }.execute();
        }
    }

    @Override
    public void setNotificationsEnabled(boolean enabled) {
        if (!enabled) {
            resumeResenders();
        }
    }

    /**
     * Returns true only when the wrapper returns a positive status. Every successful send also
     * tries to start the seen resender for this id. A JSON failure returns false without sending.
     */
    public boolean sendMessageSeen(String from, String seenMsgId) {
        boolean success = false;
        if (getMediaService().isRegistered()) {
            MessageSeen msg = new MessageSeen();
            msg.setFrom(from);
            msg.setMsgId(seenMsgId);

            String json = null;
            try {
                json = objectMapper.writeValueAsString(msg);
            } catch (final Exception e) {
                Logger.e(TAG, e.getMessage(), e);
                return success;
            }
            long status = ZangiWrapper.sendMessageSeen(json);
            startSeenResender(from, seenMsgId);
            success = status > 0;
        } else {
            Logger.d(TAG, "!!!!!send message seen skipping engine NOT CONNECTED");
        }
        return success;
    }

    @Override
    public ZangiMessage sendStickerMessage(String remoteJID, String location, boolean isGoup) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(remoteJID);
        message.setChat(remoteJID);
        message.setFrom(getLocalJid());
        message.setMsgInfo(location);
        message.setIncoming(false);
        message.setGroup(isGoup);
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_STICKER);
        long date = System.currentTimeMillis();
        message.setTime(date);
        message.setMsgId("msgId" + String.valueOf(date));
        updateMessage(message);
        saveMessage(message);
        broadcastMessageSend(message);
        return message;
    }

    @Override
    public void requestUserStatus() {
        if (getCurrentJid() == null || getCurrentJid().length() == 0 || getCurrentConversation().isDeleted()) return;
        if (getMediaService().isRegistered()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (getCurrentJid() == null || getCurrentJid().length() == 0) {
                        return null;
                    }
                    try {
                        InstMessageRequestStatus mRequest1 = new InstMessageRequestStatus(getCurrentJid());
                        ZangiWrapper.requestUserStatus(objectMapper.writeValueAsString(mRequest1));
                    } catch (final Exception e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                    return null;
                };

            }.execute();
        }
    }

    @Override
    public void updateMessage(ZangiMessage message) {
        if (message.getTo() == null || message.getTo().length() == 0) {
            return;
        }
        try {
            message.setUnread(true);
            getPresenceService().insertMessage(message);
        } catch (final NullPointerException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void sendVoiceMessage(ZangiMessageFile message) {
        message.setFrom(getLocalJid());
        try {
            String tmpPath = message.getFilePath();
            if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VOICE) {
                ImageUtils.createAppDirectories();
                String filePath = message.getMsgId() + message.getFileName();
                ImageUtils.createFileAndGetPath(filePath, true);
            }
            File inFile = new File(tmpPath);
            message.setFileSize(inFile.length());
            message.setExtra(tmpPath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());

            if (getPresenceService().getMessageById(message.getMsgId()) == null) {
                message.setTime(System.currentTimeMillis());
                updateMessage(message);
            } else {
                getPresenceService().updateMessage(message);
            }
            broadcastMessageSend(message);
            retryFileTransfer(message);

        } catch (Exception e) {
            markFileFailed(message);
            Logger.e(TAG, "!!!!!Fail to send file" + e.getMessage());

        }
    }

    @Override
    public void cancelTransfer(String key) {
        for (int i = 0; i < activeTransfers.size(); i++) {
            if (activeTransfers.get(i).getFileName().equals(key)) {
                transferUtility.cancel(activeTransfers.get(i).getFileId());
            }
        }
    }

    /**
     * Starts only when the jid has unseen incoming messages and no seen resender is running. The
     * thread then repeats the receipt for seenMsgId alone. Delays run 1, 3 and 5 seconds, then 10
     * seconds, or one minute in the background, on every later pass. A call made while a thread is
     * running does not change the tracked id.
     */
    public void startSeenResender(final String jid, final String seenMsgId) {
        if (!getPresenceService().getUnseenIncoming(jid).isEmpty()) {
            if (seenResending) {
                return;
            }
            seenResending = true;
            final ArrayList<Integer> delays = new ArrayList<Integer>();
            delays.add(1000);
            delays.add(3000);
            delays.add(5000);
            delays.add(10000);
            seenResender = new Thread("Seen Resender Thread") {
                @Override
                public void run() {
                    this.setPriority(Thread.MIN_PRIORITY);
                    Logger.d(TAG, "!!!!!Seen resending " + seenResending);
                    int i = 0;
                    while (seenResending && running) {
                        try {
                            synchronized (this) {
                                if (ZangiApplication.isAppInBackground() && i == 3) {
                                    wait(backgroundRetryDelay);
                                } else {
                                    wait(delays.get(i));
                                }
                            }

                            // i stops at 3, so the fourth delay slot, or the background delay,
                            // repeats from then on.
                            if (seenResending && i < 3) i++;
                            if (!getMediaService().isRegistered()) {
                                Logger.d(TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                                continue;
                            }
                            List<ZangiMessage> messageList = getPresenceService().getUnseenIncoming(jid);
                            ZangiMessage message = null;
                            for (ZangiMessage msg : messageList) {
                                if (msg.getMsgId().equals(seenMsgId)) {
                                    message = msg;
                                }
                            }

                            // The loop ends when the message has left the unseen list or the
                            // server has acknowledged the seen receipt, which handleSeenResult
                            // records.
                            if (message == null) {
                                seenResending = false;
                                continue;
                            } else {
                                if (message.isSeenDelivered()) {
                                    seenResending = false;
                                    continue;
                                }
                            }
                            //continue seen resending
                            MessageSeen msg = new MessageSeen();
                            msg.setFrom(jid);
                            msg.setMsgId(message.getMsgId());
                            String json = null;
                            try {
                                json = objectMapper.writeValueAsString(msg);
                            } catch (final Exception e) {
                                Logger.e(TAG, e.getMessage(), e);
                                return;
                            }
                            Logger.d(TAG, "!!!!!Seen resending time" + String.valueOf(delays.get(i)));
                            ZangiWrapper.sendMessageSeen(json);
                        } catch (final Exception e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            };
            seenResender.start();
        }
    }

    @Override
    public void setChatVisible(boolean typing) {
        chatVisible = typing;
    }

    /**
     * Confirms receipt to the sender using the message's confirmation JSON. Failures are logged
     * and never thrown to the caller.
     */
    public void sendDeliveryReply(ZangiMessage message) {
        try {
            Logger.d(TAG, "!!!!!DeliveredReply" + message.toConfirmJson());
            ZangiWrapper.sendDeliveryMessage(message.toConfirmJson());
        } catch (final Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void sendMessageFile(ZangiMessageFile message) {
        message.setFrom(getLocalJid());
        try {
            String tmpPath = message.getFilePath();
            File inFile = new File(message.getFilePath());
            message.setFileSize(inFile.length());
            message.setExtra(tmpPath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());

            if (getPresenceService().getMessageById(message.getMsgId()) == null) {
                message.setTime(System.currentTimeMillis());
                updateMessage(message);
            } else {
                getPresenceService().updateMessage(message);
            }
            broadcastMessageSend(message);
            retryFileTransfer(message);

        } catch (Exception e) {
            markFileFailed(message);
            Logger.e(TAG, "!!!!!Fail to send file" + e.getMessage());

        }
    }

    public void setPendingJid(String pendingJid) {
        this.pendingJid = pendingJid;
    }

    @Override
    public void sendTyping(final boolean typing) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String json = null;
                if (typing || typingSent) {
                    if (getMediaService().isRegistered()) {
                        Logger.d(TAG, "Send typing to " + getCurrentJid() + typing);
                        if (getCurrentJid() == null || !getPresenceService().getBoolean("SHOW_TYPING", true))
                            return null;
                        typingSent = typing;
                        try {
                            InstMessageRequestStatus rs = new InstMessageRequestStatus(getCurrentJid());
                            json = objectMapper.writeValueAsString(rs);
                        } catch (final Exception e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                        ZangiWrapper.sendTyping(json, typing);
                    } else {
                        Logger.d(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    }
                }
                return null;
            }
        }.execute();
    }

    @Override
    public boolean isAvailable() {
        running = true;
        context3.sendBroadcast(new Intent("com.zalrebex.vauxtalk.Login"));
        startMessageResender();
        Logger.d(TAG, "Messaging Service started");
        List<ZangiMessage> messageList = getPresenceService().getPendingMessages();
        for (ZangiMessage message : messageList) {
            if (message.isFileMessage()) {
                if (message.getMsgStatus() == ZangiMessage.STATUS_COMPRESS) {

                    Logger.e(TAG, "!!!!!Fail to download file start");
                    markFileFailed((ZangiMessageFile) message);

                }
            }

        }
        return true;
    }

    @Override
    public void downloadFile(ZangiMessageFile messageFile) {
        Logger.d(TAG, "Start downloading " + messageFile.getMsgId());
        messageFile.setStatus(ZangiMessage.STATUS_NOT_DOWNLOADED);
        getPresenceService().updateMessage(messageFile);
        downloadFile2(messageFile);
    }

    @Override
    public synchronized boolean isEnabled() {

        if (running) {
            Logger.d(TAG, "MessagingService stopping");
            running = false;
        }
        return true;
    }

    @Override
    public void sendUserStatus() {
        if (getMediaService().isRegistered()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    String json = null;
                    try {
                        OnlineStatus onlineStatus = new OnlineStatus(getPresenceService().getBoolean("SHOW_ONLINE_STATUS", getNetworkEngine().getBoolean("SHOW_ONLINE_STATUS", true)));
                        json = objectMapper.writeValueAsString(onlineStatus);
                    } catch (final Exception e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                    ZangiWrapper.sendUserStatus(json);
                    return null;
                };

            }.execute();
        }
    }

    @Override
    public void retryFileTransfer(ZangiMessageFile message) {
        Logger.d(TAG, "Start uploading " + message.getMsgId());
        message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
        getPresenceService().updateMessage(message);
        FileUploadTask _task = new FileUploadTask(message, this, s3Client);
        Thread thr = new Thread(_task, "FileUploadThread");
        thr.setPriority(Thread.NORM_PRIORITY);
        thr.start();
    }

    @Override
    public String getCurrentJid() {
        return currentJid;
    }

    @Override
    public SmsConversation getCurrentConversation() {
        return currentAccount;
    }

    @SuppressWarnings("deprecation")
    public long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return bytesAvailable;
    }

    /**
     * Does nothing when there are no undelivered messages or a loop is already running. Otherwise
     * each pass asks the server to check every undelivered message. The replies arrive as
     * CHECK_STATUS events in onMessageEvent, which raise the status or resend. The loop ends when
     * the list comes back empty.
     */
    public void startMessageResender() {
        final String accountJID = getLocalJid();
        List<ZangiMessage> messageList = getPresenceService().getUndeliveredMessages(accountJID);

        Logger.d(TAG, "!!!!!Is resending check count " + messageList.size());
        if (messageList.isEmpty()) return;
        if (resending) {
            return;
        }
        resending = true;

        final ArrayList<Integer> delays = new ArrayList<Integer>();
        delays.add(1000);
        delays.add(3000);
        delays.add(5000);
        delays.add(10000);

        messageResender = new Thread("Message Resender Thread") {

            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                Logger.d(TAG, "!!!!!Is resending " + resending);
                int i = 0;
                while (resending && running) {
                    try {
                        Logger.d(TAG, "!!!!!resending time" + String.valueOf(delays.get(i)));

                        // Waiting on the thread's own monitor lets resumeResenders wake it early
                        // with notify.
                        synchronized (this) {
                            if (ZangiApplication.isAppInBackground() && i == 3) {
                                wait(backgroundRetryDelay);
                            } else {
                                wait(delays.get(i));
                            }
                        }
                        if (resending && i < 3) i++;
                        if (!getMediaService().isRegistered()) {
                            Logger.d(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                            continue;
                        }
                        List<ZangiMessage> messageList = getPresenceService().getUndeliveredMessages(accountJID);
                        for (ZangiMessage message : messageList) {
                            Logger.d(TAG, "!!!!!Check status for message " + message.toJson());
                            ZangiWrapper.checkMessageStatus(message.getMsgId());
                        }
                        // Recomputed after each pass, so the loop keeps going while anything is
                        // still undelivered.
                        resending = !messageList.isEmpty();
                        if (!resending) {
                            Logger.d(TAG, "!!!!!resending no undelivered items");
                        }
                    } catch (final Exception e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
            }

        };

        messageResender.start();
    }
}
