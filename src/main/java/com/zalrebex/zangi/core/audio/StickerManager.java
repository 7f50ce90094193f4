/*
 * Manages sticker packs in StorageManager.STICKERS_DIR. It downloads whole packs and single
 * sticker files from an Amazon S3 bucket, unzips packs, and builds Bucket records from loose PNG
 * images and box layouts parsed from JSON text files, saving them through BucketStore. It also
 * keeps a usage count for each sent sticker in SharedPreferences as JSON. Pack downloads go
 * through TransferUtility: a shared TransferListener matches transfer ids against
 * downloadingItems, loads a finished pack and drives one progress notification. Single-sticker
 * downloads run on their own thread and report by broadcast, while downloadingFiles records which
 * names are in flight.
 */
package com.zalrebex.zangi.core.audio;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.app.NotificationCompat;

import com.amazonaws.auth.BasicAWSCredentials;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.zalrebex.AppResources.DrawableIds;
import com.zalrebex.AppResources.StringIds;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database.BucketStore;
import com.zalrebex.zangi.core.model.sticker.Bucket;
import com.zalrebex.zangi.core.model.sticker.BucketBox;
import com.zalrebex.zangi.core.model.sticker.BucketImage;
import com.zalrebex.zangi.core.model.sticker.BoxImage;
import com.zalrebex.zangi.core.model.sticker.DownloadItem;
import com.zalrebex.zangi.core.model.sticker.StickerRequest;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManager extends CoreServiceBase implements StickerService {

    private static final String TAG = StickerService.class.getSimpleName();
    AmazonS3Client s3Client;
    TransferUtility transferUtility;
    BucketStore stickerStore = null;
    private TransferListener transferListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One fixed id, so every notify call replaces the same notification instead of adding a new
     * one.
     */
    private int notificationId = 19833900;
    private int counter = 0;
    /**
     * Holds one entry per pack transfer started by downloadSticker, matched to callbacks by
     * observer id. An entry is removed when its transfer completes or fails. The list size is the
     * divisor for the notification average, and getRecentStickers hands out this same list.
     */
    private ArrayList<DownloadItem> downloadingItems = new ArrayList<>();
    private Gson gson;

    /**
     * Keeps the last sorted usage list, so getStickers can still return it when no map is stored.
     */
    private ArrayList<StickerRequest> sortedStickers = new ArrayList<>(3);

    /**
     * Used as a set of sticker names being downloaded; values are always the empty string. Every
     * access locks on the map itself.
     */
    private HashMap<String, String> downloadingFiles;

    /**
     * Replaced, under a lock on this object, by fetchStickerPackInfo whenever a response does not
     * have FAILED status.
     */
    private StickersServiceResultItem stickersResult = new StickersServiceResultItem();

    /**
     * Builds the store, the S3 client and the TransferUtility once per manager. Pack downloads
     * share them; DownloadTask creates its own client.
     */
    public StickerManager() {
        context = ZangiApplication.getContext();
        stickerStore = new BucketStore(context);
        downloadingFiles = new HashMap<>();
        s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.cloudAccessKey, AppConstants.cloudSecretKey));
        transferUtility = new TransferUtility(s3Client, context.getApplicationContext());
        gson = new Gson();
    }

    /**
     * Starts an asynchronous transfer of S3 key android/bucketId/itemName into
     * STICKERS_DIR/bucketId/itemName, records it in downloadingItems and prepares the notification
     * builder. Example: bucketId "7" and itemName "pack.zip" give the file STICKERS_DIR +
     * "7/pack.zip" and the unzip target STICKERS_DIR + "7/". If it fails before the transfer
     * starts, it sends stickerBucketIsFailedAction with groupId instead.
     */
    private void downloadSticker(final String bucketId, String itemName, String stickerId, int groupId, Activity activity) {

        // The listener callbacks and updateNotificationProgress dereference this field. They rely
        // on a download having been started through this method first.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String outFile = StorageManager.STICKERS_DIR + bucketId + '/' + itemName;
        // The trailing slash matters because the listener appends the file name to this value.
        String outputUnzipFile = StorageManager.STICKERS_DIR + bucketId + '/';
        final File file = new File(outFile);
        File direct = new File(StorageManager.STICKERS_DIR + bucketId);
        // Comparing canonical paths rejects ids or names whose ".." segments would resolve outside
        // STICKERS_DIR. In that case it returns before creating any directory or file.
        if (!isInStickersDir(direct) || !isInStickersDir(file)) {
            Logger.error(TAG, "Sticker pack path is outside the stickers directory");
            Intent intent = new Intent(AppConstants.stickerBucketIsFailedAction);
            intent.putExtra(AppConstants.downloadedBucketIdKey, groupId);
            intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
            ZangiApplication.getContext().sendBroadcast(intent);
            return;
        }
        if (!direct.exists()) {
            direct.mkdirs();
        }
        try {
            ImageUtils.createAppDirectories();
            // createNewFile returns false when the file already exists.
            boolean isCreated = file.createNewFile();
            if (!isCreated) {
                // the file already exists: truncate it before downloading
                try {
                    OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e1) {
                    // Failures while truncating are ignored, and the download still goes ahead.
                    e1.getMessage();
                }
            }

            // A new listener replaces the field on each call, but every instance reads the same
            // shared downloadingItems list and notification fields.
            createTransferListener();
            // The transfer starts here. The listener is attached only at the end of this block,
            // after the item has been registered.
            TransferObserver observer = transferUtility.download("example-stickers-bucket", "android" + "/" + bucketId + "/" + itemName, file);

            DownloadItem downloadItem = new DownloadItem();
            // This observer id is the only key the listener callbacks use to find this item.
            downloadItem.setId(observer.getId());
            downloadItem.setZipFilePath(outFile);
            downloadItem.setOutputUnzipFile(outputUnzipFile);
            downloadItem.setDownloadingFile(file);
            downloadItem.setGroupId(groupId);
            downloadItem.setFileName(itemName);

            downloadingItems.add(downloadItem);

            Intent notificationIntent = new Intent(context, activity.getClass());
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With request code 0 and FLAG_CANCEL_CURRENT, each new download cancels the pending
            // intent made by the previous one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // The builder is recreated for each download. Because all downloads share one
            // notification id, the latest builder's settings are what the user sees.
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setColor(1668817);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setContentTitle(context.getText(StringIds.downloading_sticker))
                    .setSmallIcon(DrawableIds.sticker_download_icn_notification);

            // Attached after the item is in downloadingItems, so progress and completion callbacks
            // can find it.
            observer.setTransferListener(transferListener);
        } catch (IOException e) {
            // Reached when directory creation or createNewFile throws.
            e.printStackTrace();
            Intent intent = new Intent(AppConstants.stickerBucketIsFailedAction);
            intent.putExtra(AppConstants.downloadedBucketIdKey, groupId);
            intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
            ZangiApplication.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Returns true only when target resolves to STICKERS_DIR itself or to a path beneath it. The
     * appended separator stops a sibling such as "stickers2" from matching a base named
     * "stickers". Any IOException during resolution counts as outside.
     */
    private boolean isInStickersDir(File target) {
        try {
            String base = new File(StorageManager.STICKERS_DIR).getCanonicalPath();
            String resolved = target.getCanonicalPath();
            return resolved.equals(base) || resolved.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serializes the whole map as one JSON string in the private preferences file. apply() writes
     * to disk asynchronously.
     */
    private void saveStickerMap(HashMap<String, StickerRequest> map) {
        String json = gson.toJson(map);
        context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey, context.MODE_PRIVATE).edit().putString(AppConstants.hashMapInPreferenceKey, json).apply();
    }

    private void createTransferListener() {
        transferListener = new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    for (int i = 0; i < downloadingItems.size(); i++) {
                        if (id == downloadingItems.get(i).getId()) {
                            // Only .zip downloads are unpacked and loaded. Other files stay on
                            // disk and are just dropped from tracking.
                            if (downloadingItems.get(i).getFileName().toLowerCase().endsWith(".zip")) {
                                boolean result = ImageUtils.unzip(downloadingItems.get(i).getZipFilePath(), downloadingItems.get(i).getOutputUnzipFile());
                                if (result) {
                                    // This path equals the zip's own path, since the unzip folder
                                    // plus the file name rebuild it. So the zip is checked, the
                                    // pack is loaded from its folder, and then the zip is deleted.
                                    File unzipFile = new File(downloadingItems.get(i).getOutputUnzipFile() + downloadingItems.get(i).getFileName());
                                    if (unzipFile.exists()) {
                                        loadStickerGroup(downloadingItems.get(i).getGroupId(), downloadingItems.get(i).getOutputUnzipFile());
                                        unzipFile.delete();
                                    }
                                } else {
                                    // When unzipping fails, the downloaded zip is deleted and no
                                    // failure broadcast is sent.
                                    downloadingItems.get(i).getDownloadingFile().delete();
                                }

                            }
                            // Removing the item keeps it out of the progress average.
                            downloadingItems.remove(downloadingItems.get(i));
                        }
                    }

                    // Once the list is empty, this call switches the notification to "download
                    // complete".
                    updateNotificationProgress();

                } else if (state == TransferState.FAILED) {
                    // On failure the notification shows a failed message, the item is dropped, the
                    // transfer is cancelled and its record deleted, and a failure broadcast goes
                    // out. groupID stays 0 when no tracked item has this id.
                    notificationBuilder.setContentText(context.getText(StringIds.download_failed));
                    notificationManager.notify(notificationId, notificationBuilder.build());
                    int groupID = 0;
                    for (int i = 0; i < downloadingItems.size(); i++) {
                        if (id == downloadingItems.get(i).getId()) {
                            groupID = downloadingItems.get(i).getGroupId();
                            downloadingItems.remove(downloadingItems.get(i));
                        }
                    }
                    transferUtility.cancel(id);
                    transferUtility.deleteTransferRecord(id);
                    Intent intent = new Intent(AppConstants.stickerBucketIsFailedAction);
                    intent.putExtra(AppConstants.downloadedBucketIdKey, groupID);
                    intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
                    ZangiApplication.getContext().sendBroadcast(intent);
                } else if (state == TransferState.WAITING_FOR_NETWORK) {
                    // Waiting for network shows the same failed text, but the item stays tracked
                    // and can still finish.
                    notificationBuilder.setContentText(context.getText(StringIds.download_failed));
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // The multiplication is done in long before the cast. For example, 512 of 2048
                // bytes gives 25. A zero or unknown total gives 0.
                int percentage = (bytesTotal > 0) ? (int) (bytesCurrent * 100 / bytesTotal) : 0;

                for (int i = 0; i < downloadingItems.size(); i++) {
                    if (downloadingItems.get(i).getId() == id) {
                        downloadingItems.get(i).setProgress(percentage);
                    }
                }
                updateNotificationProgress();
            }

            @Override
            public void onError(int id, Exception ex) {

            }
        };
    }

    /**
     * Returns null when nothing is stored or the stored string has two characters or fewer. So an
     * empty JSON object "{}" reads back as null, and callers treat null as having no usage data.
     */
    private HashMap<String, StickerRequest> loadStickerMap() {
        HashMap<String, StickerRequest> hashMapFromPreference = null;
        String serialisedHashMap = context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey, context.MODE_PRIVATE).getString(AppConstants.hashMapInPreferenceKey, "");
        if (serialisedHashMap.length() > 2) {
            Type type = new TypeToken<HashMap<String, StickerRequest>>() {
            }.getType();
            hashMapFromPreference = gson.fromJson(serialisedHashMap, type);
        }
        return hashMapFromPreference;
    }

    /**
     * Loads the default pack's boxes from the assets "boxes" folder. Each file is parsed with its
     * own file name as the JSON key, and every BoxImage gets a BucketImage whose path is the box
     * name. isAvailable saves the default Bucket before calling this, so the lookup below finds
     * it.
     */
    private void loadAssetStickers() {
        AssetManager assetManager = ZangiApplication.getInstance().getAssets();
        ArrayList<BucketImage> images = new ArrayList<>();
        List<String> stringImages = new ArrayList<>();
        List<BucketBox> boxes = new ArrayList<>();
        try {
            String[] list = assetManager.list("boxes");
            List<String> boxesLists = Arrays.asList(list);
            for (int j = 0; j < boxesLists.size(); j++) {
                InputStream is = assetManager.open("boxes/" + boxesLists.get(j));
                int length = 0;
                length = is.available();
                byte[] content = new byte[length];
                is.read(content);
                is.close();
                // Decoded with the platform default charset.
                String text = new String(content);
                List<BoxImage> boxImages = parseBoxes(text, "" + boxesLists.get(j));
                for (int i = 0; i <boxImages.size(); i++) {
                    BucketImage bucketImage = new BucketImage();
                    bucketImage.setPath(boxImages.get(i).getName());
                    bucketImage.setBucketId(AppConstants.defaultRequestCode);
                    boxImages.get(i).setName(boxImages.get(i).getName());
                    boxImages.get(i).setImage(bucketImage);
                }
                BucketBox bucketBox = new BucketBox();
                bucketBox.setImages(boxImages);
                boxes.add(bucketBox);
            }
            Bucket defaultStickerPack = getStickerPack(AppConstants.defaultRequestCode);
            defaultStickerPack.setActive(true);
            defaultStickerPack.setImages(images);
            defaultStickerPack.setBoxes(boxes);
            // removeStickerPack writes the pack's images and boxes through saveBucketContents,
            // which is what saves the data here.
            removeStickerPack(defaultStickerPack);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the key only if it is absent. Java monitors are reentrant, so the nested lock on the
     * same map and the one taken again inside isStickerDownloaded do not block.
     */
    private void markDownloading(String key) {
        synchronized (downloadingFiles) {
            synchronized (downloadingFiles) {
                if (!isStickerDownloaded(key)) {
                    downloadingFiles.put(key, "");
                }
            }
        }
    }

    /**
     * Removes the key only if it is present. Each DownloadTask outcome calls this with the file
     * name it was marked under.
     */
    private void unmarkDownloading(String key) {
        synchronized (downloadingFiles) {
            if (isStickerDownloaded(key)) {
                downloadingFiles.remove(key);
            }
        }
    }

    /**
     * Sends updateRecentStickerListAction with a boolean extra, named by intentName, set to true.
     */
    private void broadcastUpdate(String intentName) {
        Intent intent = new Intent(AppConstants.updateRecentStickerListAction);
        intent.putExtra(intentName, true);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    @Override
    public Bucket getStickerPack(int bucketId) {
        return stickerStore.findBucketByKey(bucketId);
    }

    @Override
    public File getStickerFile(String stickerId, Context context) {
        File result = null;
        String[] fileName = stickerId.split("/");
        String name = fileName[fileName.length - 1];
        if (name != null) {
            String stickerIdSubString = name.substring(0, 1);
            int stickerIdInteger = 0;
            try {
                stickerIdInteger = Integer.valueOf(stickerIdSubString);
            } catch (NumberFormatException ex) {

            }

            if (stickerIdInteger >= 2) {
                String[] parts = name.split("_");
                result = new File(StorageManager.STICKERS_DIR + parts[0] + ImageUtils.getDensityFolder(context) + "/" + name);
            }
        }
        return result;
    }

    /**
     * Builds a downloaded pack from an unzipped folder. PNG files become images, each .txt under
     * "boxes" becomes one box, and the lines of name.txt are joined, without line breaks, into the
     * pack name. The pack is then marked active and downloaded, saved, and
     * stickerBucketIsReadyAction is broadcast with the group id as a String. If the listing is
     * null, nothing is saved or broadcast.
     */
    public void loadStickerGroup(int groupId, String folder) {
        List<BucketImage> imagesS = new ArrayList<>();
        List<BucketBox> boxes = new ArrayList<>();
        String name = null;
        // A Bucket for groupId must already be in the store, because its fields are set below.
        Bucket defaultStickerPack = getStickerPack(groupId);
        List<File> files = ImageUtils.listFiles2(folder);
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getName().toLowerCase().endsWith(".png")) {
                    BucketImage bucketImage = new BucketImage();
                    bucketImage.setPath(files.get(i).getAbsolutePath());
                    imagesS.add(bucketImage);
                } else if (files.get(i).getName().equals("boxes")) {
                    List<File> listFiles = ImageUtils.listFiles2(files.get(i).getAbsolutePath());
                    for (int j = 0; j < listFiles.size(); j++) {
                        if (listFiles.get(j).getName().toLowerCase().endsWith(".txt")) {
                            // The file name, extension included, is the JSON key. For example,
                            // "b1.txt" must hold an array under the key "b1.txt".
                            List<BoxImage> boxImages = parseBoxes(ImageUtils.readTextFile(listFiles.get(j).getPath()), listFiles.get(j).getName());
                            for (int k = 0; k < boxImages.size(); k++) {
                                BucketImage bucketImage = new BucketImage();
                                // folder ends with '/', so box "happy" in folder STICKERS_DIR +
                                // "7/" maps to STICKERS_DIR + "7/happy.png".
                                bucketImage.setPath(folder + boxImages.get(k).getName() + ".png");
                                // The pack's group id is stored as the image's bucket id.
                                bucketImage.setBucketId(groupId);
                                boxImages.get(k).setName(folder + boxImages.get(k).getName() + ".png");
                                boxImages.get(k).setImage(bucketImage);
                            }
                            BucketBox bucketBox = new BucketBox();
                            bucketBox.setImages(boxImages);
                            boxes.add(bucketBox);
                        } else {
                            // Any non-.txt file inside "boxes" ends the load with nothing saved
                            // and no broadcast.
                            return;
                        }
                    }
                    // The boxes folder is removed once its layouts have been read into memory.
                    ImageUtils.deleteRecursively(files.get(i));
                }
                // Checked separately from the chain above, so name.txt is read wherever it appears
                // in the listing.
                if (files.get(i).getName().equals("name.txt")) {
                    try {
                        FileInputStream fis = new FileInputStream(files.get(i).getAbsolutePath());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        reader.close();
                        name = sb.toString();
                    } catch (Exception ex) {
                        Logger.error(TAG, ex.getMessage());
                        // A read error ends the load without saving the pack.
                        return;
                    }
                }
            }
            if (name != null) {
                defaultStickerPack.setName(name);
            } else {
                // Without a name.txt, any name already stored on the pack is cleared.
                defaultStickerPack.setName((String) null);
            }
            defaultStickerPack.setActive(true);
            defaultStickerPack.setDownloaded(true);
            defaultStickerPack.setImages(imagesS);
            defaultStickerPack.setBoxes(boxes);
            removeStickerPack(defaultStickerPack);
            Intent intent = new Intent(AppConstants.stickerBucketIsReadyAction);
            intent.putExtra(AppConstants.downloadedBucketIdKey, String.valueOf(groupId));
            intent.putExtra(AppConstants.updateViewAfterDownloadAction, true);
            ZangiApplication.getContext().sendBroadcast(intent);
        }
    }

    // Orders the entries by usage count, most used first.
    public LinkedHashMap sortByUsage(HashMap map) {
        // Values are sorted by count in descending order and keys in ascending order. Each value
        // is then paired with the first remaining key whose value has an equal toString. Example:
        // {a:3, b:5} yields b then a. Matched entries are removed from the caller's map.
        final List keys = new ArrayList(map.keySet());
        final List values = new ArrayList(map.values());

        Collections.sort(values, new Comparator() {
            public int compare(Object o1, Object o2) {
                StickerRequest s1 = (StickerRequest) o1;
                StickerRequest s2 = (StickerRequest) o2;
                // Subtracting s1 from s2 puts the larger count first.
                return (s2.getCount()) - (s1.getCount());
            }
        });
        Collections.sort(keys);

        LinkedHashMap sortedMap = new LinkedHashMap();
        for (Object val : values) {
            Iterator keyIt = keys.iterator();
            while (keyIt.hasNext()) {
                Object key = keyIt.next();
                if (map.get(key).toString().equals(val.toString())) {
                    map.remove(key);
                    // The loop breaks right after this removal, so the iterator is not advanced
                    // over the changed list.
                    keys.remove(key);
                    sortedMap.put((String) key, (StickerRequest) val);
                    break;
                }
            }
        }
        return sortedMap;
    }

    @Override
    public List<Bucket> getStickerPacks() {
        return stickerStore.getAllBuckets();
    }

    @Override
    public void addStickerPack(Bucket stickerPack) {
        stickerStore.saveBucket(stickerPack);
    }

    @Override
    public void updateBucket(Bucket stickerPack) {
        stickerStore.updateBucket(stickerPack);
    }

    /**
     * Stores nothing from isProfile. If the key exists, the stored entry's count is raised, for
     * example from 4 to 5, and the passed sticker's other fields are ignored. Otherwise the passed
     * sticker is stored with count 1. The recent-list broadcast is sent before the save is issued.
     */
    @Override
    public void updateSticker(StickerRequest sticker, boolean isProfile) {
        HashMap<String, StickerRequest> hashMapFromPreference = loadStickerMap();

        if (hashMapFromPreference == null) {
            hashMapFromPreference = new HashMap<>();
        }

        StickerRequest st;
        if (hashMapFromPreference.get(sticker.getKey()) != null) {
           st = hashMapFromPreference.get(sticker.getKey());
            st.setCount(st.getCount() + 1);
           hashMapFromPreference.put(st.getKey(), st);
        } else {
            sticker.setCount(1);
            hashMapFromPreference.put(sticker.getKey(), sticker);
        }
        broadcastUpdate(AppConstants.addNewRecentStickerAction);
        saveStickerMap(hashMapFromPreference);
    }

    /**
     * stickerId is marked before the thread starts, so isStickerDownloaded reports it as soon as
     * this returns. Each call gets its own minimum-priority thread running a DownloadTask with
     * path id, file name stickerId and message id micoId.
     */
    @Override
    public void downloadStickers(String id, String stickerId, String micoId) {
        markDownloading(stickerId);
        DownloadTask task = new DownloadTask(id, stickerId, micoId);
        Thread thread = new Thread(task, "FileDownloadThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Returns once the transfer is queued; progress and completion arrive through the transfer
     * listener.
     */
    @Override
    public void downloadStickerPackAsync(String itemName, String stickerId, String bucketId, int groupId, Activity activity) {
        downloadSticker(itemName, stickerId, bucketId, groupId, activity);
    }

    /**
     * True only between markDownloading and unmarkDownloading for this id.
     */
    @Override
    public boolean isStickerDownloaded(String id) {
        synchronized (downloadingFiles) {
            return downloadingFiles.containsKey(id);
        }
    }

    /**
     * Always resolves into the fixed "missdefaultstickers" folder under the density folder, using
     * the last segment of stickerId as the file name.
     */
    @Override
    public File getStickerThumbnail(String stickerId, Context context) {
        File result = null;
        String[] fileName = stickerId.split("/");
        String name = fileName[fileName.length - 1];
        if (name != null) {
            String[] parts = name.split("_");
            result = new File(StorageManager.STICKERS_DIR + "missdefaultstickers" + ImageUtils.getDensityFolder(context) + "/" + name);
        }
        return result;
    }

    /**
     * Returns at most the first 30 entries in usage order. With no stored map, it falls back to
     * the list cached by the previous call, which starts out empty.
     */
    @Override
    public ArrayList<StickerRequest> getStickers() {
        HashMap<String, StickerRequest> hashMapFromPreference = loadStickerMap();
        if (hashMapFromPreference != null) {
            HashMap<String, StickerRequest> sortedHashMap = sortByUsage(hashMapFromPreference);
            sortedStickers = new ArrayList<>(sortedHashMap.values());
        }
        ArrayList<StickerRequest> stickers = new ArrayList<>();
        if (sortedStickers.size() > 30) {
            for(int i = 0; i < 30; i++) {
                stickers.add(sortedStickers.get(i));
            }
        } else {
            stickers.addAll(sortedStickers);
        }
        return stickers;
    }

    @Override
    public List<BucketBox> getStickerItems(int bucketId) {
        return stickerStore.getBucketBoxes(bucketId);
    }

    /**
     * Saves the pack's contents through saveBucketContents; it does not delete anything.
     */
    @Override
    public void removeStickerPack(Bucket stickerPack) {
        stickerStore.saveBucketContents(stickerPack);
    }

    /**
     * The text before the first underscore must be a number: "12_cat" looks up bucket 12, and a
     * non-numeric prefix makes Integer.valueOf throw.
     */
    @Override
    public boolean isStickerPackInstalled(String stickerId) {
        String[] parts = stickerId.split("_");
        String bucketIdSting = parts[0];
        Bucket stickerPack = null;
        if (bucketIdSting != null) {
            stickerPack = getStickerPack(Integer.valueOf(bucketIdSting));
        }
        return stickerPack != null;
    }

    /**
     * Uses the same first-digit test as getStickerFile but accepts 1 to 9. "a/5_dog" yields
     * StickerPath("5", "5_dog"). A leading 0 or a non-digit returns null.
     */
    @Override
    public StickerPath getStickerCallback(String imagePath) {
        StickerPath path = null;
        String[] strings = imagePath.split("/");
        String name = strings[strings.length - 1];
        if (name != null) {
            String stickerIdSubString = name.substring(0, 1);
            int stickerIdInteger = 0;
            try {
                stickerIdInteger = Integer.valueOf(stickerIdSubString);
            } catch (NumberFormatException ex) {

            }

            if (stickerIdInteger > 0) {
                path = new StickerPath(name.split("_")[0], name);
            }
        }
        return path;
    }

    /**
     * The first time no default Bucket exists, it creates and saves one and then loads the asset
     * boxes into it. The save must come first because loadAssetStickers looks the bucket up. It
     * always returns true.
     */
    @Override
    public boolean isAvailable() {

        Bucket stickerPack = getStickerPack(AppConstants.defaultRequestCode);
        if (stickerPack == null) {
            stickerPack = new Bucket();
            stickerPack.setName("Defailt");
            stickerPack.setKey(AppConstants.defaultRequestCode);
            stickerPack.setDefault(true);
            stickerPack.setActive(true);
            addStickerPack(stickerPack);
            loadAssetStickers();
        }
        return true;
    }

    /**
     * Returns a file path, not a name. For example, packageId "7" gives STICKERS_DIR + "7" + the
     * density folder + "/other/avatar.png".
     */
    @Override
    public String getStickerPackName(String packageId) {
        return StorageManager.STICKERS_DIR + packageId + ImageUtils.getDensityFolder(context) + "/other/avatar.png";
    }

    /**
     * Before returning true, it cancels every TransferUtility transfer of any type. Their entries
     * stay in downloadingItems.
     */
    @Override
    public boolean isEnabled() {
        transferUtility.cancelAllWithType(TransferType.ANY);
        return true;
    }

    @Override
    public String getStickerIconUrl(String packageId) {
        return StorageManager.STICKERS_DIR + packageId + ImageUtils.getDensityFolder(context) + "/other/icon.png";
    }

    /**
     * Returns the live tracking list, not a copy, so changes made by the caller affect
     * notification progress.
     */
    @Override
    public ArrayList<DownloadItem> getRecentStickers() {
        return downloadingItems;
    }

    @Override
    public String getStickerUrl(String packageId) {
        return StorageManager.STICKERS_DIR + packageId + ImageUtils.getDensityFolder(context) + "/avatar.png";
    }

    /**
     * Shows the integer average of the tracked items' progress. Example: 40 and 75 give 115 / 2 =
     * 57. An empty list or an average of exactly 100 shows "download complete" and removes the
     * bar. Needs the manager and builder set by downloadSticker.
     */
    public void updateNotificationProgress() {
        int downloadingItemsSize = downloadingItems.size();
        if (downloadingItemsSize <= 0) {
            notificationBuilder.setContentText(context.getText(StringIds.download_complete)).setProgress(0, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else {
            // average progress of all running downloads
            int itemsProgress = 0;
            for (int i = 0; i < downloadingItems.size(); i++) {
                itemsProgress += downloadingItems.get(i).getProgress();
            }
            int notificationProgress = itemsProgress / downloadingItemsSize;
            if (notificationProgress == 100) {
                notificationBuilder.setContentText(context.getText(StringIds.download_complete)).setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                notificationBuilder.setProgress(100, notificationProgress, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    /**
     * Builds the banner path: STICKERS_DIR + packageId + "/baners" + the density folder +
     * "/baner.png".
     */
    @Override
    public String getStickerPreviewUrl(String packageId) {
        return StorageManager.STICKERS_DIR + packageId + "/baners" + ImageUtils.getDensityFolder(context) + "/baner.png";
    }

    /**
     * Requests the package info for the "android" platform. The body is cached only when the
     * result is non-null and not FAILED, and the result is returned in every case, including null.
     */
    @Override
    public ServiceResult<StickersServiceResultItem> fetchStickerPackInfo(String packageId) {
        ServiceResult<StickersServiceResultItem> result = ZangiHttpService.getInstance().getPackageByLanguage(packageId, "android", false);
        if (result != null && result.getStatus() != ServiceResultEnum.FAILED) {
            synchronized (this) {
                stickersResult = result.getBody();
            }
        }
        return result;
    }

    /**
     * Expects a JSON object holding an array under the key name, whose elements each have name,
     * startX, startY, xCount and yCount. Null input gives an empty list. On a JSONException, the
     * boxes parsed before the error are returned.
     */
    public List<BoxImage> parseBoxes(String boxesJson, String name) {
        List<BoxImage> images = new ArrayList<>();
        if (boxesJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(boxesJson);
                JSONArray array = jsonObject.getJSONArray(name);
                for (int j = 0; j < array.length(); j++) {
                    JSONObject object = array.getJSONObject(j);
                    BoxImage image = new BoxImage();
                    image.setName(object.getString("name"));
                    image.setStartX(object.getInt("startX"));
                    image.setStartY(object.getInt("startY"));
                    image.setXCount(object.getInt("xCount"));
                    image.setYCount(object.getInt("yCount"));
                    images.add(image);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return images;
    }

    /**
     * Pairs the pack prefix taken before the first underscore with the full sticker file name.
     */
    public class StickerPath {
        String name;
        String fileName;

        public StickerPath(String name, String fileName){
            this.name = name;
            this.fileName = fileName;
        }

        public String getName2(){
            return name;
        }

        /**
         * With md5 true, an extension is added when missing: "5_dog" becomes "5_dog.png". With md5
         * false, everything from the first dot is cut: "5_dog.png" becomes "5_dog" and "a.b.png"
         * becomes "a".
         */
        public String getImagePath(boolean md5) {
            if (md5) {
                return fileName.contains(".") ? fileName : fileName + ".png";
            } else {
                return fileName.contains(".") ? fileName.split("\\.")[0] : fileName;
            }
        }
    }

    /**
     * Downloads one sticker synchronously on its own thread from S3 key android/path/fileName into
     * STICKERS_DIR/path/fileName. Each of its three outcomes unmarks fileName and broadcasts
     * stickerDownloadBroadcastAction with "download_complite" and "msg_id". A rejected path and a
     * failure send false; success sends true.
     */
    private class DownloadTask implements Runnable {
        private String path;
        private String fileName;
        private String messageId;

        private DownloadTask(String path, String fileName, String messageId) {
            this.path = path;
            this.fileName = fileName;
            this.messageId = messageId;
        }

        @Override
        public void run() {
            GetObjectRequest objectRequest = new GetObjectRequest("example-stickers-bucket", "android" + "/" + path + "/" + fileName);

            final File file = new File(StorageManager.STICKERS_DIR + path + "/" + fileName);
            File direct = new File(StorageManager.STICKERS_DIR + path);
            // The same canonical-path check as for packs, here ending the task before any file is
            // created.
            if (!isInStickersDir(direct) || !isInStickersDir(file)) {
                unmarkDownloading(fileName);
                Intent mediaDownloadIntent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                mediaDownloadIntent.putExtra("download_complite", false);
                mediaDownloadIntent.putExtra("msg_id", messageId);
                ZangiApplication.getContext().sendBroadcast(mediaDownloadIntent);
                return;
            }
            if (!direct.exists()) {
                direct.mkdirs();
            }
            try {

                AmazonS3Client s3Client = null;
                ImageUtils.createAppDirectories();
                file.createNewFile();
                // A fresh client per task, separate from the manager's field. getObject blocks
                // this thread until the object has been written to the file.
                s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.cloudAccessKey, AppConstants.cloudSecretKey));
                s3Client.getObject(objectRequest, file);
                unmarkDownloading(fileName);
                Intent mediaDownloadIntent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                mediaDownloadIntent.putExtra("download_complite", true);
                mediaDownloadIntent.putExtra("msg_id", messageId);
                mediaDownloadIntent.putExtra("file_path", file.getAbsolutePath());
                mediaDownloadIntent.putExtra("fileName", file.getName());
                // The bucket id is the path up to its first '/': "7/sub" gives "7".
                mediaDownloadIntent.putExtra("bucket_id", path.split("/")[0]);
                ZangiApplication.getContext().sendBroadcast(mediaDownloadIntent);

            } catch (Exception e) {
                unmarkDownloading(fileName);
                e.printStackTrace();
                // Removes the partial or empty file so it is not taken for a finished download.
                file.delete();
                Intent mediaDownloadIntent = new Intent(AppConstants.stickerDownloadBroadcastAction);
                mediaDownloadIntent.putExtra("download_complite", false);
                mediaDownloadIntent.putExtra("msg_id", messageId);
                ZangiApplication.getContext().sendBroadcast(mediaDownloadIntent);

            }
        }
    }
}
