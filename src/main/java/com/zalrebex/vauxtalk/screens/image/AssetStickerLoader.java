/*
 * Loads sticker images bundled as PNG assets in the app's stickers folder. They are decoded
 * through the ImageLoader pipeline, and their height can be measured without a full decode.
 * processBitmap and readAssetHeight build the same asset path (stickers folder, "/",
 * data.toString(), ".png") and share closeStream for cleanup. getStickerCodes lazily builds a
 * fixed table from sticker names to codes.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

public class AssetStickerLoader extends ImageLoader {

	public AssetStickerLoader(Context context) {
		super(context, true, false);
		setFadeInEnabled(true);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		final String imgName = ImageUtils.getStickersFolder(context) + "/" + data.toString() + ".png";

		InputStream istr = null;
		try {
			// If the asset cannot be opened, the exception is only printed and istr stays null.
			// decodeStream then returns null, so the caller gets no bitmap rather than an
			// exception.
			istr = ZangiApplication.getInstance().getAssets().open(imgName);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		closeStream(istr);
		return bitmap;
	}

    public int readAssetHeight(Object data) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This is a bounds-only decode: it fills outHeight without allocating pixels, using the
        // same asset path as processBitmap.
        o.inJustDecodeBounds = true;
        final String imgName = ImageUtils.getStickersFolder(context) + "/" + data.toString() + ".png";
        InputStream temp = null;
        try {
            temp = ZangiApplication.getInstance().getAssets().open(imgName);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        BitmapFactory.decodeStream(temp, null, o);
        closeStream(temp);
        return o.outHeight;
    }

    /**
     * Accepts null so callers can pass a stream whose open failed. Errors from close are printed
     * and swallowed.
     */
    private static void closeStream(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private TreeMap<String,String> stickerCodes = null;

	public TreeMap<String, String> getStickerCodes() {
		// The map is built on the first call and reused afterwards. TreeMap keys are sorted and
		// case-sensitive, so "callme" and "callMe" are separate keys that map to the same code.
		if (stickerCodes == null) {
			stickerCodes = new TreeMap<>();
			stickerCodes.put("yes","1000_1002");
			stickerCodes.put("zangi","1000_1004");
			stickerCodes.put("no","1000_1003");
			stickerCodes.put("sheep","1000_1036");
			stickerCodes.put("worm_apple","1000_1011");
			stickerCodes.put("scul","1000_1013");
			stickerCodes.put("cat","1000_1042");
			stickerCodes.put("cactoos","1000_1005");
			stickerCodes.put("iceman","1000_1037");
			stickerCodes.put("ok","1000_1000");
			stickerCodes.put("hahaha","1000_1030");
			stickerCodes.put("wtf","1000_1024");
			stickerCodes.put("wow","1000_1001");
			stickerCodes.put("great","1000_1023");
			stickerCodes.put("of","1000_1010");
			stickerCodes.put("crash","1000_1031");
			stickerCodes.put("hello","1000_1014");
			stickerCodes.put("bye","1000_1015");
			stickerCodes.put("thanku","1000_1007");
			stickerCodes.put("callme","1000_1012");
			stickerCodes.put("callMe","1000_1012");
			stickerCodes.put("beer","1000_1039");
			stickerCodes.put("lips","1000_1018");
			stickerCodes.put("hearts","1000_1008");
			stickerCodes.put("box","1000_1026");
			stickerCodes.put("flower_stik","1000_1044");
			stickerCodes.put("clock","1000_1029");
			stickerCodes.put("cup","1000_1028");

		}
		return stickerCodes;
	}
}
