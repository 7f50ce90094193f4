/*
 * Shows one sticker package, whose id is read from stickersGroupIdKey in config, and runs its buy
 * and download flow. onCreateView starts loading the package details in the background and either
 * shows the cached preview and avatar images or requests them; bindSticker then shows exactly one
 * of the buy button, the download button or the purchased label. Buying first checks the device
 * location, which chooses between a balance-only dialog and an SMS-or-balance dialog. A successful
 * payment then broadcasts the purchase and starts the download. onResume registers four receivers
 * and onPause unregisters them and cancels any running tasks, so the screen reacts to download,
 * refresh, failure and SMS broadcasts only while it is resumed.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.Bucket;
import com.zalrebex.zangi.core.model.sticker.DownloadItem;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class StickerPreviewFragment extends ZangiBaseFragment {

    private static String TAG = StickerPreviewFragment.class.getCanonicalName();
    private BroadcastReceiver downloadReceiver;
    private ImageView previewImage;
    private int packageId;
    private TextView buyButton;
    private TextView downloadButton;
    private ImageView avatarView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView priceView;
    private TextView purchasedStateView;
    private LinearLayout progressLayout;
    private StickerListItem stickerItem;
    /**
     * Set once in the constructor. It is joined after the package id to build both the remote
     * folder and the local preview path.
     */
    private String storageDir;
    private ProgressBar progressBar;
    private String language;

    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver purchaseReceiver;
    private BroadcastReceiver smsReceiver;

    /**
     * Each call creates new receiver instances and stores them in the fields, and onPause
     * unregisters exactly those instances. Calls to this method and onPause must therefore
     * alternate.
     */
    private void registerReceivers(){
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isDownloded = intent.getBooleanExtra("download_complite", false);
                if (isDownloded) {
                    String fileName = intent.getStringExtra("fileName");
                    // Only the preview download is handled here; other completed files, such as
                    // avatar.png, are ignored.
                    if (fileName.equals("preview.jpg")) {
                        // This path matches the one checked in onCreateView. For package 12 it is
                        // STICKERS_DIR + "12" + storageDir + "/preview.jpg".
                        String filepath = StorageManager.STICKERS_DIR + packageId + storageDir + "/preview.jpg";
                        File file = new File(filepath);
                        if (file.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            progressBar.setVisibility(LinearLayout.GONE);
                            previewImage.setImageBitmap(myBitmap);
                        }
                    }
                }

            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A bucket-ready broadcast reloads the package only when its
                // updateViewAfterDownloadAction flag is true.
                boolean isRefresh = intent.getBooleanExtra(AppConstants.updateViewAfterDownloadAction, false );
                if (isRefresh) {
                    loadSticker(String.valueOf(packageId), language);
                }
            }
        };
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));

        purchaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing id reads as 0. The broadcast is ignored until stickerItem has loaded,
                // and when it is about another package.
                int bucketId = intent.getIntExtra(AppConstants.downloadedBucketIdKey, 0);
                if (stickerItem != null && bucketId == stickerItem.getStickerPackageId()) {
                    progressLayout.setVisibility(LinearLayout.GONE);
                    // Re-enabling the download button undoes the lock that startDownload set, so
                    // the user can try the download again.
                    downloadButton.setEnabled(true);
                    showDownloadButton();
                }
            }
        };
        getActivity().registerReceiver(purchaseReceiver, new IntentFilter(AppConstants.stickerBucketIsFailedAction));

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.zalrebex.vauxtalk.generic_sms_text");
                // The match ignores case. Any SMS text containing "payment" reloads the package,
                // so a completed SMS purchase can show up as purchased.
                if (message != null && message.toLowerCase().contains("payment")) {
                    loadSticker(String.valueOf(packageId), language);
                }
            }
        };
        getActivity().registerReceiver(smsReceiver, new IntentFilter("com.zalrebex.vauxtalk.generic_sms_receiver"));
    }

    /**
     * Needs a loaded stickerItem. StickerListFragment reloads its list when it receives this
     * action.
     */
    private void sendPurchaseBroadcast() {
        Intent intent = new Intent(AppConstants.stickerBucketPurchasedAction);
        intent.putExtra(AppConstants.purchasedBucketIdKey, stickerItem.getStickerPackageId());
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Records the bucket as purchased but not yet downloaded before the download begins, updating
     * the stored record if there is one and adding a new one otherwise. For package 12 the folder
     * name is "12" + storageDir + "12".
     */
    private void startDownload() {
        if (getStickerStorage().getStickerPack(packageId) != null) {
            Bucket bucket = getStickerStorage().getStickerPack(packageId);
            bucket.setDownloaded(false);
            bucket.setDefault(false);
            bucket.setBucketId(packageId);
            bucket.setPurchased(true);
            bucket.setName(stickerItem.getName());
            bucket.setFolderName(packageId + storageDir + packageId);
            getStickerStorage().updateBucket(bucket);
        } else {
            Bucket bucket = new Bucket();
            bucket.setDownloaded(false);
            bucket.setDefault(false);
            bucket.setBucketId(packageId);
            bucket.setPurchased(true);
            bucket.setName(stickerItem.getName());
            bucket.setFolderName(packageId + storageDir + packageId);
            getStickerStorage().addStickerPack(bucket);
        }
        // The button stays disabled and the progress layout stays visible until a failure
        // broadcast for this bucket arrives or the package is reloaded and bound again.
        downloadButton.setEnabled(false);
        progressLayout.setVisibility(LinearLayout.VISIBLE);
        // Requests "<id>.zip" from the "<id>" + storageDir folder, with the activity passed to the
        // storage service.
        getStickerStorage().downloadStickerPackAsync(packageId + storageDir, packageId + ".zip", "", packageId, getActivity());
    }

    protected static StickerService getStickerStorage() {

        return NotificationController.getInstance2().getStickerService();
    }

    /**
     * If the package is among the entries getRecentStickers returns, the download button is
     * disabled and the progress is shown, so a download already in progress cannot be started
     * again. The method never re-enables the button. An empty list changes nothing.
     */
    private void updateDownloadButton() {
        ArrayList<DownloadItem> downloadArray = getStickerStorage().getRecentStickers();
        if (downloadArray.size() > 0) {
            for (int i = 0; i < downloadArray.size(); i++) {
                if (downloadArray.get(i).getGroupId() == packageId) {
                    downloadButton.setEnabled(false);
                    progressLayout.setVisibility(LinearLayout.VISIBLE);
                }
            }
        }
    }

    public StickerPreviewFragment() {
        setCurrentScreen(ScreenType.STICKERS_PREVIEW);
        setJid(TAG);
        // The density folder is taken from the application context, so it is available before the
        // fragment is attached.
        storageDir = ImageUtils.getDensityFolder(ZangiMainApplication.getContext());
    }

    /**
     * Each of these three helpers leaves exactly one of the buy button, the download button and
     * the purchased label visible.
     */
    private void showDownloadButton() {
        buyButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        purchasedStateView.setVisibility(View.GONE);
    }

    private void showBuyButton() {
        buyButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        purchasedStateView.setVisibility(View.GONE);
    }

    private void showPurchasedState() {
        buyButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        purchasedStateView.setVisibility(View.VISIBLE);
    }

    private AsyncTask priceCheckTask;

    /**
     * An IOException becomes a null result, which shows the connection error toast. A successful
     * response without a countryCode shows no dialog. Every branch ends by hiding the progress
     * layout that the buy click showed.
     */
    private void checkCountryAndPrice() {
        priceCheckTask = new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                ServiceResult<Map<String, String>> serviceResult = null;
                try {
                    serviceResult = ZangiHttpService.getInstance().getLocation(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);
                if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
                    Map<String, String> resultMap = result.getBody();
                    String countryCode = resultMap.get("countryCode");
                    if (countryCode != null) {
                        // The ISO country code is mapped to a stored Country, and that Country's
                        // phone code is what gets compared.
                        Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(countryCode);
                        String smsCod = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", null);
                        // Paying by SMS is offered only when both the location and the account number have code 374
                        if (country.getPhoneCode() == 374 && smsCod.equals("374")) {
                            showSmsBalanceDialog();
                        } else {
                            showCreditBuyDialog();
                        }
                    }
                } else {
                    showResourceToast(R.string.not_connected_system_error);
                }
                progressLayout.setVisibility(8);
            }
        }.execute();
    }

    /**
     * Free package: shows the purchased label when the stored bucket is downloaded, otherwise the
     * download button. Paid and purchased: same rule, but the label text is set to "purchased"
     * first and stays hidden while the download button shows. Paid and not purchased: shows the
     * buy button. The click listeners are attached again on each call, replacing the earlier ones.
     */
    private void bindSticker(final StickerListItem stickerItem) {
        nameView.setText(stickerItem.getName());
        descriptionView.setText(stickerItem.getDesc());
        // This hides the progress even when a download is running, which is why loadSticker calls
        // updateDownloadButton after this method.
        progressLayout.setVisibility(LinearLayout.GONE);
        if (stickerItem.getFree()) {
            priceView.setText(R.string.free_title);
            Bucket bucket = StickerPreviewFragment.getStickerStorage().getStickerPack((int) stickerItem.getStickerPackageId());
            if (bucket != null && bucket.isDownloaded()) {
                showPurchasedState();
                purchasedStateView.setText(R.string.downloaded_title);
            } else {
                showDownloadButton();
            }
        } else {
            priceView.setText(stickerItem.getPrice());

            if (stickerItem.getPurchased()) {
                Bucket bucket = getStickerStorage().getStickerPack((int) stickerItem.getStickerPackageId());
                if (bucket != null && bucket.isDownloaded()) {
                    purchasedStateView.setText(R.string.downloaded_title);
                    showPurchasedState();
                } else {
                    purchasedStateView.setText(R.string.purchased_title);
                    showDownloadButton();
                }
            } else {
                showBuyButton();
            }
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressLayout.setVisibility(View.VISIBLE);
                checkCountryAndPrice();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
    }

    private AsyncTask loadTask;
    /**
     * The result is stored in stickerItem, which the dialogs, sendPurchaseBroadcast, sendBuySms
     * and the failure receiver all read. updateDownloadButton runs a second time after
     * bindSticker, because bindSticker hides the progress and the check shows it again if a
     * download is still running.
     */
    private void loadSticker(final String id, final String lang) {
        loadTask = new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                updateDownloadButton();
            }

            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... params) {
                return ZangiHttpService.getInstance().getStickerPackage(id, lang, false, "android");
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> result) {
                super.onPostExecute(result);
                if (result != null && result.getBody() != null) {
                    stickerItem = result.getBody();
                    bindSticker(stickerItem);
                    updateDownloadButton();
                } else if (getActivity() != null){
                    showResourceToast(R.string.not_connected_system_error);
                    getActivity().onBackPressed();
                }
            }
        }.execute();
    }

    private AsyncTask buyTask;

    /**
     * The parameter hides the int field of the same name and is the id as a string. A body of true
     * broadcasts the purchase and starts the download, false opens the not-enough-credit dialog,
     * and any other status shows the connection error toast.
     */
    private void buySticker(final String packageId) {
        buyTask = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                return ZangiHttpService.getInstance().getAndroidPayments(packageId, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
                    Boolean isSuccess = result.getBody();
                    if (isSuccess) {
                        sendPurchaseBroadcast();
                        startDownload();
                        // the progress stays visible while the package downloads
                        return;
                    } else {
                        showErrorDialog2(R.string.not_enought_credit_for_buy_sticker);
                    }
                } else {
                    showResourceToast(R.string.not_connected_system_error);
                }
                progressLayout.setVisibility(8);
            }
        }.execute();
    }

    protected void showCreditBuyDialog() {
        if (getActivity() == null) {
            return;
        }
        // The price is appended after a space, for example "<buy text> " + price.
        String message = getActivity().getString(R.string.sticker_buy_text) + " " + stickerItem.getPrice();
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.sticker_buy_title_only_balance);
        builder.setMessage(message);
        builder.setCancelable(false);
        // Cancel is registered as the positive button and does nothing, so the buy button stays
        // enabled.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // OK is registered as the negative button. It shows the progress again, which
        // checkCountryAndPrice had hidden, disables the buy button and sends the payment request.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                progressLayout.setVisibility(View.VISIBLE);
                buyButton.setEnabled(false);
                buySticker(String.valueOf(packageId));
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogUtils.styleDialog(alertDialog);
    }

    protected void showSmsBalanceDialog() {
        if (getActivity() == null) {
            return;
        }
        // The price is inserted into the string resource's format placeholder.
        String message = String.format(getActivity().getString(R.string.sticker_buy_text_sms_balance), stickerItem.getPrice());
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.sticker_buy_title_sms_balance);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The neutral button pays from the balance through the same path as the credit dialog.
        builder.setNeutralButton(R.string.sticker_buy_btn_balance, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                progressLayout.setVisibility(View.VISIBLE);
                buyButton.setEnabled(false);
                buySticker(String.valueOf(packageId));
            }
        });
        // The SMS choice disables the buy button, which stays disabled until the warning dialog is
        // cancelled.
        builder.setNegativeButton(R.string.sticker_buy_btn_sms, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                buyButton.setEnabled(false);
                showSmsWarningDialog();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        DialogUtils.styleDialog(alert);
    }

    protected void showSmsWarningDialog() {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.sticker_buy_text_sms_warning);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                buyButton.setEnabled(true);
            }
        });
        // Confirming sends the SMS and then finishes the whole activity rather than only closing
        // the dialog.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendBuySms();
                getActivity().finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        DialogUtils.styleDialog(alert);
    }

    /**
     * Builds the body as the fixed prefix, then "+" and the stored username, then the package id.
     * For username "100" and package 12 the body ends with "+100 12". Nothing is sent when no
     * username is stored.
     */
    protected void sendBuySms() {
        String userName = getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String packName = String.valueOf(stickerItem.getStickerPackageId());

        if (userName != null && packName != null) {
            StringBuilder smsBody = new StringBuilder().append("Zangi ");
            smsBody.append("+" + userName + " ");
            smsBody.append(packName);
            Intent sendIntent;
            // From API 19 an ACTION_SENDTO with an smsto: URI is used and pinned to the default
            // SMS app if one exists. Older versions use ACTION_VIEW with the mms-sms type and an
            // "address" extra.
            if (Build.VERSION.SDK_INT >= 19) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
                Uri uri = Uri.parse("smsto:" + Uri.encode("1003"));
                sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                sendIntent.putExtra("sms_body", smsBody.toString());
                if (defaultSmsPackageName != null) {// Can be null in case that there is no default, then the user would be able to choose any app that supports this intent.
                    sendIntent.setPackage(defaultSmsPackageName);
                }
            } else {
                sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", "1003");
                sendIntent.putExtra("sms_body", smsBody.toString());
            }
            // A missing handler or any other failure to start the activity is only logged.
            try {
                startActivity(sendIntent);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Both buttons re-enable the buy button. "Learn how" also calls openBuyCredit.
     */
    protected void showErrorDialog2(int message) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                buyButton.setEnabled(true);
            }
        });
        builder.setNegativeButton(R.string.learn_how, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openBuyCredit();
                buyButton.setEnabled(true);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        DialogUtils.styleDialog(alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stickers_bucket_preview_fragment, container, false);
        buyButton = (TextView) rootView.findViewById(R.id.buy_stickers_button);
        downloadButton = (TextView) rootView.findViewById(R.id.download_stickers_button);
        previewImage = (ImageView) rootView.findViewById(R.id.buc_prew_image);
        nameView = (TextView) rootView.findViewById(R.id.bucet_name);
        avatarView = (ImageView) rootView.findViewById(R.id.bucket_avatar_id);
        descriptionView = (TextView) rootView.findViewById(R.id.buc_description);
        priceView = (TextView) rootView.findViewById(R.id.bucet_price);
        purchasedStateView = (TextView) rootView.findViewById(R.id.bucket_purchased_state);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress_id);

        // A missing config entry gives package id 0, and the request is still made with that id.
        packageId = getConfigService().getInt(AppConstants.stickersGroupIdKey, 0);
        // The language follows the same stored-or-locale rule as StickerListFragment and is kept
        // so the receivers can reload with it.
        String defaultLoc = getConfigService().getString(AppConstants.languageCodeKey, "default");
        if (!defaultLoc.equals( "default")) {
            language = defaultLoc;
        } else {
            language = PhoneNumberUtils.validLanguageOrDefault(Locale.getDefault().getLanguage());
        }
        loadSticker(String.valueOf(packageId), language);

        String fullPreviewPath = StorageManager.STICKERS_DIR + packageId + storageDir + "/preview.jpg";
        File file = new File(fullPreviewPath);
        // If the preview is not cached, it is requested, and downloadReceiver shows it when the
        // "preview.jpg" broadcast arrives.
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            previewImage.setImageBitmap(myBitmap);
        } else {
            getStickerStorage().downloadStickers(packageId + storageDir, "preview.jpg", "");
        }
        // When a bucket record exists, the avatar is read from the getStickerPackName path.
        // Otherwise the getStickerUrl path is tried, and avatar.png is requested if that file is
        // missing.
        if (NotificationController.getInstance2().getStickerService().getStickerPack(packageId) != null) {
            File file2 = new File(getStickerStorage().getStickerPackName("" + packageId));
            if (file2.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file2.getAbsolutePath());
                avatarView.setImageBitmap(myBitmap);
            }
        } else {
            File file3 = new File(getStickerStorage().getStickerUrl("" + packageId));
            if (file3.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file3.getAbsolutePath());
                avatarView.setImageBitmap(myBitmap);
            } else {
                // The density folder is computed again here from the activity instead of reusing
                // storageDir.
                getStickerStorage().downloadStickers(packageId + ImageUtils.getDensityFolder(getActivity()), "avatar.png", "");
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(purchaseReceiver);
        getActivity().unregisterReceiver(smsReceiver);

        if (priceCheckTask != null) {
            priceCheckTask.cancel(true);
        }
        if (buyTask != null) {
            buyTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }
}
