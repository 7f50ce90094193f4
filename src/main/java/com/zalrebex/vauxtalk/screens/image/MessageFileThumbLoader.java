package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

/**
 * The thumbnail of an image or video message, by message id.
 */
public class MessageFileThumbLoader extends ImageLoader {

	public MessageFileThumbLoader(Context context) {
		super(context, true, false);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		ZangiMessage message = ServiceEngine.getInstance().getStorageService().getMessageById((String) data);
		return message instanceof ZangiMessageFile ? ((ZangiMessageFile) message).getThumbnail(context) : null;
	}

	/** With reload the cached thumbnail is dropped and read again (after a download). */
	public void loadImageWithCacheControl(Object data, ImageView imageView, int resource, boolean reload) {
		if (reload && memoryCache != null) {
			memoryCache.remove(getCacheKey(data));
		}
		loadImage(data, imageView, resource);
	}
}
