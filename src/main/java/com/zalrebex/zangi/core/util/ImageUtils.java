package com.zalrebex.zangi.core.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files and bitmaps of the app's storage folders (StorageManager.*_DIR): scaling, thumbnails,
 * saving, unzipping downloaded packs, density folders of stickers and backgrounds.
 */
public final class ImageUtils {
    private static final String TAG = ImageUtils.class.getCanonicalName();
    /** Longest side of chat thumbnails, in pixels. */
    public static final int thumbSizePx = 200;
    /** Longest side a sent picture keeps; larger ones are scaled down. */
    private static final int MAX_IMAGE_SIZE_PX = 1280;

    private ImageUtils() {
    }

    public static void createAppDirectories() {
        for (String dir : new String[]{StorageManager.TEMP_DIR, StorageManager.FILES_DIR, StorageManager.STICKERS_DIR,
                StorageManager.AUDIO_RECORD_DIR, StorageManager.LINK_THUMBS_DIR, StorageManager.PROFILE_PICTURE_DIR,
                StorageManager.IMAGES_DIR, StorageManager.BACKGROUNDS_DIR, StorageManager.IMAGE_STICKERS_DIR,
                StorageManager.BACKGROUND_THUMBS_DIR}) {
            new File(dir).mkdirs();
        }
    }

    /**
     * Creates TEMP_DIR/name (anew when recreate) and returns its path.
     */
    public static String createFileAndGetPath(String name, boolean recreate) throws IOException {
        File file = new File(StorageManager.TEMP_DIR, name);
        if (recreate && file.exists()) {
            file.delete();
        }
        file.createNewFile();
        return file.getPath();
    }

    /**
     * Puts the picture at sourcePath into TEMP_DIR/name: scaled down and saved as JPEG when its
     * longest side is over 1280 px, else copied as it is.
     */
    public static void copyOrCompressImage(Context context, String sourcePath, String name) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, o);
        String dest = new File(StorageManager.TEMP_DIR, name).getPath();
        if (Math.max(o.outWidth, o.outHeight) > MAX_IMAGE_SIZE_PX) {
            saveBitmap(dest, loadScaledBitmap(sourcePath, MAX_IMAGE_SIZE_PX));
        } else {
            FileInputStream in = new FileInputStream(sourcePath);
            FileOutputStream out;
            try {
                out = new FileOutputStream(dest);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            copyStream(in, out);
        }
    }

    /**
     * Base64 of the message's JPEG thumbnail, made from the picture or video when it is not there
     * yet; null when there is nothing to make it from.
     */
    public static String encodeThumbnailBase64(ZangiMessageFile message) throws IOException {
        File thumb = new File(message.getThumbPath());
        if (!thumb.exists() || thumb.length() == 0) {
            Bitmap bitmap = null;
            if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
                bitmap = loadScaledBitmap(message.getFilePath(), thumbSizePx);
            } else if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
                bitmap = extractThumbnail(ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND), thumbSizePx, null);
            }
            if (bitmap == null) {
                return null;
            }
            saveBitmap(thumb.getPath(), bitmap);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(new FileInputStream(thumb), out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the picture so that its longest side is at most maxSize (0: full size); null when
     * it can't be decoded.
     */
    public static Bitmap loadScaledBitmap(String path, int maxSize) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int longest = Math.max(o.outWidth, o.outHeight);
        if (longest <= 0) {
            return null;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (maxSize > 0 && longest / (o.inSampleSize * 2) >= maxSize) {
            o.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, o);
        if (bitmap == null || maxSize <= 0 || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * A chat background by path, or by file name in the backgrounds folder of this density.
     * With preview a quarter-size copy is decoded for quick display.
     */
    public static Bitmap loadBackgroundBitmap(String pathOrName, boolean preview) {
        if (pathOrName == null) {
            return null;
        }
        File file = new File(pathOrName);
        if (!file.exists()) {
            file = new File(StorageManager.BACKGROUNDS_DIR + getDensityFolderName(), pathOrName);
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = preview ? 4 : 1;
        return file.exists() ? BitmapFactory.decodeFile(file.getPath(), o) : null;
    }

    public static Bitmap extractThumbnail(Bitmap source, int size, Context context) {
        return source == null ? null : ThumbnailUtils.extractThumbnail(source, size, size);
    }

    /**
     * The centre square of the bitmap with rounded corners.
     */
    public static Bitmap cropToRoundedSquare(Bitmap source, int cornerRadius) {
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, side, side);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - side) / 2, top = (source.getHeight() - side) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
        return out;
    }

    /**
     * Saves as PNG when the path ends in .png, else as JPEG (quality 85).
     */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("No bitmap for " + path);
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            boolean png = path.toLowerCase(Locale.US).endsWith(".png");
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 85, out);
        } finally {
            out.close();
        }
    }

    /**
     * Like saveBitmap, but reports failure as false; with recycle the bitmap is freed afterwards.
     */
    public static boolean saveBitmapToFile(String path, Bitmap bitmap, boolean recycle) {
        try {
            saveBitmap(path, bitmap);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            return false;
        } finally {
            if (recycle && bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Extracts the zip into outputDir; false on any error.
     */
    public static boolean unzip(String zipPath, String outputDir) {
        File root = new File(outputDir);
        try {
            String rootPath = root.getCanonicalPath() + File.separator;
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
            try {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File out = new File(root, entry.getName());
                    if (!out.getCanonicalPath().startsWith(rootPath)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        out.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(out);
                        try {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, n);
                            }
                        } finally {
                            fos.close();
                        }
                    }
                }
            } finally {
                zis.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "unzip " + zipPath + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The entries of the folder sorted by name, or null when it can't be listed.
     */
    public static List<File> listFiles2(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        return new ArrayList<File>(Arrays.asList(files));
    }

    /**
     * The file's text (UTF-8), or "" when it can't be read.
     */
    public static String readTextFile(String path) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(new FileInputStream(path), out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            return "";
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * "/" and the density folder name, e.g. "/xhdpi": the suffix of sticker pack folders.
     */
    public static String getDensityFolder(Context context) {
        return "/" + densityName(context.getResources().getDisplayMetrics());
    }

    public static String getDensityFolderName() {
        return densityName(Resources.getSystem().getDisplayMetrics());
    }

    /**
     * The asset folder of the bundled stickers for this density, e.g. "stickers/xhdpi".
     */
    public static String getStickersFolder(Context context) {
        return "stickers" + getDensityFolder(context);
    }

    private static String densityName(DisplayMetrics metrics) {
        int dpi = metrics.densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        }
        return "xxhdpi";
    }

    public static FileExtensionType getFileExtensionType(String extension) {
        String ext = extension == null ? "" : extension.toLowerCase(Locale.US);
        if (Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "amr", "flac", "3ga").contains(ext)) {
            return FileExtensionType.AUDIO;
        } else if (Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(ext)) {
            return FileExtensionType.IMAGE;
        } else if (Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "webm").contains(ext)) {
            return FileExtensionType.VIDEO;
        } else if (Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "odt").contains(ext)) {
            return FileExtensionType.DOCUMENT;
        }
        return FileExtensionType.OTHER;
    }

    /**
     * E.g. 1536 gives "1.5 KB" (si: powers of 1000 and "kB").
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * Opens the file in a viewer app chosen by its extension.
     */
    public static void openFile(String path, Context context) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mime != null ? mime : "*/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "No app opens " + path);
        }
    }

    /**
     * The file path behind a gallery Uri (file: or content: with a DATA column), or null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
