/*
 * Extends a chat message with the local file side of media messages: where the file and its
 * thumbnails live on disk, how to build those thumbnails, and parsed file info. Paths are built
 * from the message id, with any directory parts removed, under StorageManager's files and temp
 * directories; the file path is computed once and then cached. Thumbnails come from a Base64 image
 * in msgInfo when one is present, otherwise from the image or video file itself. The file-info
 * object is parsed lazily from msgInfo and kept.
 */
package com.zalrebex.zangi.core.model.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Base64;

import com.zalrebex.AppResources;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class ZangiMessageFile extends ZangiMessage {

	@JsonIgnore
	private final static String TAG = ZangiMessageFile.class.getCanonicalName();
	@JsonIgnore
	private volatile ZangiFileInfo mZangiFileInfo = null;
	@JsonIgnore
	private String filePath;
	@JsonIgnore
	private int fileHeight;
	@JsonIgnore
	private int fileWeight;
	@JsonIgnore
	private String fileDescription;

	public ZangiMessageFile() {
		super();
		// New file messages start at STATUS_UNKNOWN rather than the default 0.
		setStatus(STATUS_UNKNOWN);
	}

	/**
	 * Returns true when a non-empty thumbnail already exists, when source is null or empty
	 * (nothing is written), or after saving the decoded image. Only an IOException from saving
	 * gives false.
	 */
	public boolean createThumbnailFromBase64(String source) {
		String thumbPath = getThumbPath();
		File thumb = new File(thumbPath);
		if (thumb.exists() && thumb.length() > 0) return true;

		if (source != null && source.length() > 0) {
			try {
				byte[] byteImg = Base64.decode(source, Base64.DEFAULT);
				Bitmap temp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteImg));

				ImageUtils.saveBitmap(thumbPath, temp);
			} catch (IOException e) {
				Logger.error(TAG, e.getMessage());
				return false;
			}
		}
		return true;
	}

	public void createThumbnails(Context context) {
		String thumbPath = getThumbPath();
		File thumb = new File(thumbPath);

		if (thumb.exists() && thumb.length() > 0) {
			return;
		}

		File source = new File(getFilePath());
		if (source.exists()) {
			// The Base64 thumbnail in msgInfo is tried first; when that returns true, the file
			// itself is not decoded.
			if (getMsgInfo()!= null && getMsgInfo().length() > 0) {
				if (createThumbnailFromBase64(getMsgInfo())) return;
			}

			try {
				Bitmap temp = null;
				// These checks rely on IMAGE and VIDEO having ordinals 1 and 2; other types such
				// as VOICE get no thumbnail here.
				if (getMsgTypeOrdinal() == MESSAGE_TYPE_IMAGE) {
					temp = ImageUtils.loadScaledBitmap(getFilePath(), ImageUtils.thumbSizePx);
					ImageUtils.saveBitmap(thumbPath, temp);
				}
				else if (getMsgTypeOrdinal() == MESSAGE_TYPE_VIDEO) {
					Bitmap bbb = ThumbnailUtils.createVideoThumbnail(getFilePath(), 2);
					temp = ImageUtils.extractThumbnail(bbb, ImageUtils.thumbSizePx, context);
					// When no frame can be extracted, a bundled drawable is saved instead, so a
					// thumbnail file is still written.
					ImageUtils.saveBitmap(thumbPath, temp != null ? temp : BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.sticker_download_icn_notification));

					// Also saves an unscaled frame to the path from getVideoScreenPath, separate
					// from the scaled thumbnail.
					String fileName = getVideoScreenPath();
					thumb = new File(StorageManager.TEMP_DIR, fileName);
					if (!thumb.exists()) {
						temp = ThumbnailUtils.createVideoThumbnail(getFilePath(), 2);
						ImageUtils.saveBitmap(fileName, temp != null ? temp : BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.sticker_download_icn_notification));
					}
				}
			} catch (Exception e ) {
				Logger.error(TAG, e.getMessage(), e);
			}
		}
	}

	@JsonIgnore
	public String getFileDescription() {
		return fileDescription;
	}

	@JsonIgnore
	public int getFileHeight() {
		return this.fileHeight;
	}

	@JsonIgnore
	public String getFileName() {
		// Returns the text after the last '/', so /files/abc.jpg gives abc.jpg. With no slash,
		// lastIndexOf returns -1 and the whole path comes back.
		return getFilePath().substring(getFilePath().lastIndexOf("/") + 1);
	}

	/**
	 * The first time the path is empty, a default is built and cached: FILES_DIR + id + extension.
	 * The extension is .mp4, .jpg or .m4a for VIDEO, IMAGE or VOICE, and empty otherwise. For
	 * example, an IMAGE with msgId abc gives FILES_DIR + abc.jpg. Once set, the path no longer
	 * follows changes to type or id.
	 */
	@JsonIgnore
	public String getFilePath() {
		String extension = "";
		if(getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO){
			extension = ".mp4";
		}else if(getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE){
			extension = ".jpg";
		} else if(getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VOICE){
			extension = ".m4a";
		}

		if(filePath == null || filePath.equals("")){
			filePath = StorageManager.FILES_DIR + getMsgIdFileName() + extension;
		}
		return filePath;
	}

	/**
	 * Falls back to extra when no remote path was set or the set one is empty.
	 */
	public String getFileRemotePath() {
		if (fileRemotePath == null || fileRemotePath.length() == 0) {
			return getExtra();
		}
		return fileRemotePath;
	}

	@JsonIgnore
	public int getFileWeight() {
		return this.fileWeight;
	}

	@JsonIgnore
	public String getPictureBucket() {
		return "whitel/vauxtalk/vauxtalkfiletransfer";
	}

	/**
	 * The thumbnail location, TEMP_DIR + id + .jpg; the thumbnail methods check this file before
	 * doing any work.
	 */
	@JsonIgnore
	public String getThumbPath() {
		return StorageManager.TEMP_DIR + getMsgIdFileName() + ".jpg";
	}

	/**
	 * File.getName keeps only the last path segment of the id, so a/b/c gives c. A null id stays
	 * null and is then concatenated as the text null.
	 */
	private String getMsgIdFileName() {
		String msgId = getMsgId();
		if (msgId == null) {
			return msgId;
		}
		return new File(msgId).getName();
	}

	/**
	 * Uses the saved thumbnail when there is one; otherwise builds it from the file and saves it
	 * for next time. Any exception is swallowed and null is returned, as it also is for types
	 * other than IMAGE and VIDEO.
	 */
	@JsonIgnore
	public Bitmap getThumbnail(Context context) {
		Bitmap thumb = null;
		try {
			File thumbFile = new File(getThumbPath());
			if (thumbFile.exists()) {
				thumb = BitmapFactory.decodeFile(thumbFile.getPath());
			} else {
				File file = new File(getFilePath());
				if (file.exists()) {
					if (getMsgTypeOrdinal() == MESSAGE_TYPE_IMAGE) {
						thumb = ImageUtils.loadScaledBitmap(getFilePath(), ImageUtils.thumbSizePx);
					} else if (getMsgTypeOrdinal() == MESSAGE_TYPE_VIDEO) {
						Bitmap bbb = ThumbnailUtils.createVideoThumbnail(getFilePath(), 2);
						thumb = ImageUtils.extractThumbnail(bbb, ImageUtils.thumbSizePx, context);
					}
					ImageUtils.saveBitmapToFile(getThumbPath(), thumb, false);
				}
			}
		} catch(Exception ex){
		}
		return thumb;
	}

	@JsonIgnore
	public String getTmpFilePath() {
		// Repeats the id before the file name, so the default IMAGE path with id abc gives
		// TEMP_DIR + abcabc.jpg.
		return StorageManager.TEMP_DIR + getMsgIdFileName() + getFileName();
	}

	@JsonIgnore
	public String getVideoScreenPath() {
		// The V suffix keeps the full video frame apart from the thumbnail at getThumbPath.
		return StorageManager.TEMP_DIR + getMsgIdFileName() + "V" + ".jpg";
	}

	/**
	 * Parses msgInfo as JSON once, with a double check around the lock. A null msgInfo or a parse
	 * error gives an empty ZangiFileInfo. The result is kept, so later changes to msgInfo are not
	 * seen. The lock is the class object, shared by all instances.
	 */
	@JsonIgnore
	public ZangiFileInfo getZangiFileInfo() {
		ZangiFileInfo ret = mZangiFileInfo;
		if (ret == null) {
			synchronized (ZangiMessageFile.class) {
				if (mZangiFileInfo == null) {
					ObjectMapper objectMapper = new ObjectMapper();
					try {
						mZangiFileInfo = getMsgInfo() == null ? new ZangiFileInfo() : objectMapper.readValue(getMsgInfo(), new TypeReference<ZangiFileInfo>() {
						});
					} catch (IOException e) {
						mZangiFileInfo = new ZangiFileInfo();
						Logger.error("ZangiMessageFile", e.toString());
					}
				}
				ret = mZangiFileInfo;
			}
		}
		return ret;
	}

	/**
	 * True when the file exists and is at least fileSize bytes long; with fileSize 0, any existing
	 * file passes.
	 */
	@JsonIgnore
	public boolean isValidFile() {
		File file = new File(getFilePath());
		if (file.exists() && file.length() >= getFileSize()) {
			return true;
		}
		return false;
	}

	@JsonIgnore
	public void setFileDescription(String description) {
		this.fileDescription = description;
	}

	public void setFileHeight(int height) {
		this.fileHeight = height;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileWeight(int fileWeight) {
		this.fileWeight = fileWeight;
	}
}
