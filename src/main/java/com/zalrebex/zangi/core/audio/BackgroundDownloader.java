/*
 * Downloads background assets from an S3 bucket through TransferUtility and handles each file once
 * its transfer completes. connect fetches the thumbnails archive, setHost fetches the archive for
 * one named background, and disconnect fetches a plain "settings" file. Each of them prepares the
 * local directory and file, starts the download, and records a DownloadItem keyed by the transfer
 * id in the shared downloads list before attaching a listener. On completion the listener matches
 * the id to its item. It then either broadcasts a non-zip file's text as the backgrounds version,
 * or unzips the archive and deletes it.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sticker.DownloadItem;
import com.zalrebex.zangi.core.service.ConnectionService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class BackgroundDownloader extends CoreServiceBase implements ConnectionService {
	
	/**
	 * Pending transfers, shared by every listener instance. An item is removed only when its
	 * COMPLETED callback runs, so items whose transfer reports onError stay here.
	 */
	private ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
	private TransferUtility transferUtility;
	private AmazonS3Client s3Client;
	private TransferListener transferListener;
	
	/**
	 * Sets the inherited context and builds the S3 client from the AppConstants key pair, with the
	 * TransferUtility bound to the application context.
	 */
	public BackgroundDownloader() {
		context = ZangiApplication.getContext();
		s3Client = new AmazonS3Client(new BasicAWSCredentials(
		    AppConstants.cloudAccessKey, AppConstants.cloudSecretKey));
		transferUtility = new TransferUtility(s3Client, context.getApplicationContext());
	}
	
	/**
	 * Replaces transferListener on each call; observers started earlier keep their own listener,
	 * but all of them read the same downloads list.
	 */
	private void createTransferListener() {
		transferListener = new TransferListener() {
			
			@Override
			public void onStateChanged(int id, TransferState state) {
				// Only COMPLETED is acted on; every other state change is ignored.
				if(state == TransferState.COMPLETED) {
					for (int i = 0; i < downloads.size(); i++) {
						if(id == downloads.get(i).getId()) {
							// Of the names set in this class, only "settings" fails this test. It
							// is read line by line and joined without separators, so a file
							// holding "2\n5" is broadcast as "25".
							if (!downloads.get(i).getFileName().toLowerCase().endsWith(".zip")) {
								try {
									FileInputStream fin = new FileInputStream(downloads.get(i).getDownloadingFile().getAbsolutePath());
									BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
									StringBuilder sb = new StringBuilder();
									String line = null;
						            while ((line = reader.readLine()) != null) {
						                sb.append(line);
						            }
						            reader.close();
						            String version = sb.toString();
						            Intent intent = new Intent(AppConstants.backgroundsVersionAction);
									intent.putExtra(AppConstants.backgroundsVersionValueKey, version);
									ZangiApplication.getContext().sendBroadcast(intent);
								} catch (Exception e) {
									Logger.error("", e.getMessage());
									// Leaves the whole callback, so a file that cannot be read
									// keeps its entry in downloads.
									return;
								}
							}
							else if(ImageUtils.unzip(downloads.get(i).getZipFilePath(), downloads.get(i).getOutputUnzipFile())) {
								// Output directory plus file name gives the archive's own path,
								// e.g. BACKGROUND_THUMBS_DIR + "thumbnails.zip", so the archive is
								// deleted once it has been extracted.
								File zipFile = new File(downloads.get(i).getOutputUnzipFile() + downloads.get(i).getFileName());
							    if (zipFile.exists()) {
							    	zipFile.delete();
							    }
							    // Only the thumbnails archive sends a completion broadcast; this
							    // also holds when setHost is called with "thumbnails".
							    if(downloads.get(i).getFileName().equals("thumbnails.zip")) {
									Intent intent = new Intent(AppConstants.thumbnailDownloadCompleteAction);
									ZangiApplication.getContext().sendBroadcast(intent);
								}
							}
							else {
								// A failed unzip deletes the downloaded archive instead of
								// extracting it.
								downloads.get(i).getDownloadingFile().delete();
							}
							downloads.remove(downloads.get(i));
						}
					}
				}
			}
			
			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
			}
			
			@Override
			public void onError(int id, Exception ex) {
				Logger.d("ERROR_DOWNLOAD", "ID  == " + id);
			}
		};
	}
	
	@Override
	public void connect() {
		// The archive is saved directly inside the folder it is extracted into.
		String fileName = StorageManager.BACKGROUND_THUMBS_DIR + "thumbnails.zip";
		String extractFile = StorageManager.BACKGROUND_THUMBS_DIR;
		File zipFile = new File(fileName);
		File outFile = new File(extractFile);
		if (!outFile.exists()) {
			outFile.mkdirs();
		}
		try {
			ImageUtils.createAppDirectories();
			// An already existing file is truncated before the download
			if (!zipFile.createNewFile()) {					
				try {
					OutputStream output = new BufferedOutputStream(new FileOutputStream(zipFile));
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					e.getMessage();
				}
			}
			// The listener is created before the download starts, so it is ready when it is
			// attached below.
			createTransferListener();
			TransferObserver s3Download = transferUtility.download (
					"whitel/examplebrand/examplebrandbackgrounds",
					"android/thumbnails/thumbnails.zip",
					zipFile
					);
			// The transfer id is what onStateChanged compares against to find this item.
			DownloadItem item = new DownloadItem();
			item.setId(s3Download.getId());
			item.setZipFilePath(fileName);
			item.setOutputUnzipFile(extractFile);
			item.setDownloadingFile(zipFile);
			item.setFileName("thumbnails.zip");
			downloads.add(item);
			// The item is added before the listener is attached, so a completion callback can find
			// it.
			s3Download.setTransferListener(transferListener);
		} catch (Exception e) {
			Logger.error("", e.getMessage());
		}
	}

	@Override
	public boolean isAvailable() {
		// Constant result; no state is checked.
		return false;
	}
	
	@Override
	public void setHost(String nm) {
		// For nm "blue" this gives BACKGROUNDS_DIR + "blue/blue.zip", the S3 key
		// "android/blue/blue.zip", and extraction into BACKGROUNDS_DIR + "blue/".
		String fileName = StorageManager.BACKGROUNDS_DIR + nm + "/" + nm +".zip";
		String extractFile = StorageManager.BACKGROUNDS_DIR + nm + "/";
		File zipFile = new File(fileName);
		File outFile = new File(extractFile);
		if (!outFile.exists()) {
			outFile.mkdirs();
		}
		try {
			ImageUtils.createAppDirectories();
			if (!zipFile.createNewFile()) {					
				try {
					OutputStream output = new BufferedOutputStream(new FileOutputStream(zipFile));
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					e.getMessage();
				}
			}
			createTransferListener();
			TransferObserver s3Download = transferUtility.download (
					"whitel/examplebrand/examplebrandbackgrounds",
					"android/" + nm + "/" + nm + ".zip",
					zipFile
					);
			DownloadItem item = new DownloadItem();
			item.setId(s3Download.getId());
			item.setZipFilePath(fileName);
			item.setOutputUnzipFile(extractFile);
			item.setDownloadingFile(zipFile);
			// The ".zip" suffix sends this item down the unzip branch on completion.
			item.setFileName(nm + ".zip");
			downloads.add(item);
			s3Download.setTransferListener(transferListener);
		} catch (Exception e) {
			Logger.error("", e.getMessage());
		}
	}
	
	@Override
	public void disconnect() {
		// "settings" has no ".zip" suffix, so on completion its text is broadcast as the
		// backgrounds version rather than unzipped.
		String fileName = StorageManager.BACKGROUND_THUMBS_DIR + "settings";
		String extractFile = StorageManager.BACKGROUND_THUMBS_DIR;
		File zipFile = new File(fileName);
		File outFile = new File(extractFile);
		if (!outFile.exists()) {
			outFile.mkdirs();
		}
		try {
			ImageUtils.createAppDirectories();
			if (!zipFile.createNewFile()) {					
				try {
					OutputStream output = new BufferedOutputStream(new FileOutputStream(zipFile));
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					e.getMessage();
				}
			}
			createTransferListener();
			TransferObserver s3Download = transferUtility.download (
					"whitel/examplebrand/examplebrandbackgrounds",
					"android/" + "settings",
					zipFile
					);
			DownloadItem item = new DownloadItem();
			item.setId(s3Download.getId());
			// The zip path and extract folder are stored, but the non-zip branch reads only the
			// downloading file.
			item.setZipFilePath(fileName);
			item.setOutputUnzipFile(extractFile);
			item.setDownloadingFile(zipFile);
			item.setFileName("settings");
			downloads.add(item);
			s3Download.setTransferListener(transferListener);
		} catch (Exception e) {
			Logger.error("", e.getMessage());
		}
	}
	
	@Override
	public boolean isEnabled() {
		// Constant result; no state is checked.
		return false;
	}
}
