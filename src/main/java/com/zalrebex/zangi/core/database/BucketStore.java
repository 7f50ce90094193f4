/*
 * Persists sticker buckets in the app database across four tables: bucket rows, their images in
 * bucket_images, layout boxes in bucket_box, and box_images rows that place an image inside a box.
 * Each query method fetches a database from AppDatabaseHelper into the shared db field before
 * using it, and saveBucketContents writes through whatever db holds at that moment, so another
 * method of this store must have run first. Reads go through cursor-to-model mappers and read
 * loops; reading boxes pulls each box's images, and each box image pulls its bucket image, one
 * query per row. Storing a bucket takes two calls: saveBucket inserts the bucket row, then
 * saveBucketContents inserts its children under bucket.getId() and rewrites the bucket row.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.AppDatabaseHelper;
import com.zalrebex.zangi.core.model.sticker.Bucket;
import com.zalrebex.zangi.core.model.sticker.BucketBox;
import com.zalrebex.zangi.core.model.sticker.BoxImage;
import com.zalrebex.zangi.core.model.sticker.BucketImage;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BucketStore {

    private static final String TAG = BucketStore.class.getSimpleName();
    /**
     * Column lists passed to query; the cursorTo mappers look each column up by these names, and
     * getColumnIndex gives -1 for a name missing from the list.
     */
    public static final String[] bucketColumns = {"id", "key", "title", "path", "downloaded", "fake", "show", "sort_id"};
    public static final String[] bucketImageColumns = {"id", "bucket_id", "title", "path"};
    public static final String[] bucketBoxColumns = {"id", "bucket_id", "row_count", "column_count"};

    /**
     * This list has no id column; a box_images row is tied to its box by box_id and to a bucket
     * image by image_id.
     */
    public static final String[] boxImageColumns = {"box_id", "image_id", "x_count", "y_count", "x_position", "y_position", "file_path"};

    /**
     * Shared handle overwritten by every query method; saveBucketContents reads it instead of
     * fetching its own.
     */
    private SQLiteDatabase db;
    private Context context;

    public BucketStore(Context context) {
        this.context = context;
    }

    /**
     * Leaves out id; saveBucketContents takes the box id from the value insert returns.
     */
    private ContentValues bucketBoxToValues(BucketBox box) {
        ContentValues values = new ContentValues();

        values.put("bucket_id", box.getBucketId());
        values.put("row_count", box.getRowCount());
        values.put("column_count", box.getColumnCount());

        return values;
    }

    /**
     * Copies every BoxImage field, so box_id and image_id must already hold stored row ids;
     * saveBucketContents sets both just before calling this.
     */
    private ContentValues boxImageToValues(BoxImage image) {
        ContentValues values = new ContentValues();

        values.put("box_id", image.getBoxId());
        values.put("image_id", image.getImageId());
        values.put("x_count", image.getXCount());
        values.put("y_count", image.getYCount());
        values.put("x_position", image.getXPosition());
        values.put("y_position", image.getYPosition());
        values.put("file_path", image.getFilePath());

        return values;
    }

    /**
     * Leaves out id; saveBucketContents takes the image id from the value insert returns.
     */
    private ContentValues bucketImageToValues(BucketImage image) {
        ContentValues values = new ContentValues();

        values.put("bucket_id", image.getBucketId());
        values.put("title", image.getTitle());
        values.put("path", image.getPath());

        return values;
    }

    /**
     * Reads only the current row and does not move the cursor; box images are attached afterwards
     * by readBucketBoxes.
     */
    private BucketBox cursorToBucketBox(Cursor cursor) {
        BucketBox result = new BucketBox();

        int idIndex = cursor.getColumnIndex("id");
        int bucketIndex = cursor.getColumnIndex("bucket_id");
        int rowsIndex = cursor.getColumnIndex("row_count");
        int columnsIndex = cursor.getColumnIndex("column_count");

        result.setId(cursor.getInt(idIndex));
        result.setBucketId(cursor.getInt(bucketIndex));
        result.setRowCount(cursor.getInt(rowsIndex));
        result.setColumnCount(cursor.getInt(columnsIndex));

        return result;
    }

    /**
     * Appends each row to the passed list and returns that same list after closing the cursor; no
     * rows leaves the list as it was, never null.
     */
    private List<Bucket> readBuckets(List<Bucket> result, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                result.add(cursorToBucket(cursor));
                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;
    }

    // Returns one past the largest stored sort id, or 1 when the table holds no bucket.
    private int nextSortId() {
        // The max aggregate returns one row, so moveToFirst succeeds; with sort ids 1, 2 and 4
        // stored, max is 4 and the result is 5, so gaps are not reused.
        db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("Select max(sort_id) from bucket", null);
        int result = 1;

        if (cursor.moveToFirst()) {
            result = cursor.getInt(0) + 1;
        }

        cursor.close();
        return result;
    }

    private BoxImage cursorToBoxImage(Cursor cursor) {
        BoxImage result = new BoxImage();

        int boxIndex = cursor.getColumnIndex("box_id");
        int imgIndex = cursor.getColumnIndex("image_id");
        int xCountIndex = cursor.getColumnIndex("x_count");
        int yCountIndex = cursor.getColumnIndex("y_count");
        int xPosIndex = cursor.getColumnIndex("x_position");
        int yPosIndex = cursor.getColumnIndex("y_position");
        int filePathIndex = cursor.getColumnIndex("file_path");

        result.setBoxId(cursor.getInt(boxIndex));
        result.setImageId(cursor.getInt(imgIndex));
        result.setXCount(cursor.getInt(xCountIndex));
        result.setYCount(cursor.getInt(yCountIndex));
        result.setXPosition(cursor.getInt(xPosIndex));
        result.setYPosition(cursor.getInt(yPosIndex));
        result.setFilePath(cursor.getString(filePathIndex));
        return result;
    }

    /**
     * Each box triggers a getBoxImages query, which reassigns db; a bucket with 3 boxes costs 1 +
     * 3 queries here plus one findBucketImage per box image.
     */
    private List<BucketBox> readBucketBoxes(List<BucketBox> result, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BucketBox box = cursorToBucketBox(cursor);
                box.setBoxImages(getBoxImages(box.getId()));
                result.add(box);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Flags are stored as integers and only 1 reads as true; 0, 2 or any other value becomes
     * false.
     */
    private Bucket cursorToBucket(Cursor cursor) {
        Bucket result = new Bucket();

        int idIndex = cursor.getColumnIndex("id");
        int keyIndex = cursor.getColumnIndex("key");
        int titleIndex = cursor.getColumnIndex("title");
        int pathIndex = cursor.getColumnIndex("path");
        int downloadedIndex = cursor.getColumnIndex("downloaded");
        int fakeIndex = cursor.getColumnIndex("fake");
        int showIndex = cursor.getColumnIndex("show");
        int sortIdIndex = cursor.getColumnIndex("sort_id");

        result.setId(cursor.getInt(idIndex));
        result.setKey(cursor.getInt(keyIndex));
        result.setTitle(cursor.getString(titleIndex));
        result.setPath(cursor.getString(pathIndex));
        result.setDownloaded(cursor.getInt(downloadedIndex) == 1);
        result.setFake(cursor.getInt(fakeIndex) == 1);
        result.setShow(cursor.getInt(showIndex) == 1);
        result.setSortId(cursor.getInt(sortIdIndex));

        return result;
    }

    /**
     * Each box image gets its bucket image by image_id through findBucketImage; when no
     * bucket_images row has that id, getBucketImage() stays null for that entry.
     */
    private List<BoxImage> readBoxImages(List<BoxImage> result, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BoxImage boxImage = cursorToBoxImage(cursor);
                boxImage.setBucketImage(findBucketImage(boxImage.getImageId()));
                result.add(boxImage);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Rewrites every column bucketToValues produces for the row whose id equals bucket.getId(); no
     * row changes if that id is not stored, and errors are only logged.
     */
    public void updateBucket(Bucket bucket) {
        try {
            String where = "id=" + bucket.getId();
            db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = bucketToValues(bucket);
            db.update("bucket", values, where, null);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Leaves out id, so an update never changes the row id and an insert does not supply one;
     * booleans become 1 or 0 to match cursorToBucket.
     */
    private ContentValues bucketToValues(Bucket bucket) {
        ContentValues result = new ContentValues();
        result.put("key", bucket.getKey());
        result.put("title", bucket.getTitle());
        result.put("path", bucket.getPath());
        result.put("downloaded", bucket.isDownloaded() ? 1 : 0);
        result.put("fake", bucket.isFake() ? 1 : 0);
        result.put("show", bucket.isShow() ? 1 : 0);
        result.put("sort_id", bucket.getSortId());

        return result;
    }

    private BucketImage cursorToBucketImage(Cursor cursor) {
        BucketImage result = new BucketImage();

        int idIndex = cursor.getColumnIndex("id");
        int bucketIndex = cursor.getColumnIndex("bucket_id");
        int titleIndex = cursor.getColumnIndex("title");
        int pathIndex = cursor.getColumnIndex("path");

        result.setId(cursor.getInt(idIndex));
        result.setBucketId(cursor.getInt(bucketIndex));
        result.setTitle(cursor.getString(titleIndex));
        result.setPath(cursor.getString(pathIndex));

        return result;
    }

    /**
     * Returns the first matching row, or null when no bucket has this key; further matches are
     * ignored.
     */
    public Bucket findBucketByKey(int key) {
        String where = "(key = " + key + ")";
        db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("bucket", bucketColumns, where, null,
                null, null, null);

        Bucket result = null;

        if (cursor.moveToFirst()) {
            result = cursorToBucket(cursor);
        }

        cursor.close();
        return result;
    }

    /**
     * Ordered by sort_id ascending, so buckets come back in the order saveBucket numbered them; an
     * empty table gives an empty list.
     */
    public List<Bucket> getAllBuckets() {
        List<Bucket> result = new ArrayList<Bucket>();

        db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("bucket", bucketColumns, null,
                null, null, null, "sort_id ASC");

        return readBuckets(result, cursor);
    }

    /**
     * The new bucket receives nextSortId(), one past the current largest sort id. The row id returned by
     * insert is not written back, so bucket.getId() keeps its earlier value.
     */
    public void saveBucket(Bucket bucket) {
        try {
            int sortId = nextSortId();
            bucket.setSortId(sortId);
            db = AppDatabaseHelper.getInstance(context).getWritableDatabase();
            ContentValues values = bucketToValues(bucket);
            // insert reports failure by returning -1 rather than throwing, and that value is
            // discarded here, so only exceptions reach the log.
            db.insert("bucket", null, values);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * Returns null when no bucket_images row has this id.
     */
    public BucketImage findBucketImage(int id) {
        String where = "(id = " + id + ")";
        db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("bucket_images", bucketImageColumns, where, null,
                null, null, null);

        BucketImage result = null;

        if (cursor.moveToFirst()) {
            result = cursorToBucketImage(cursor);
        }

        cursor.close();
        return result;
    }

    // Writes into the database this store opened last.
    public void saveBucketContents(Bucket bucket) {
        // A transaction wraps these inserts. An exception part way rolls back the rows already
        // written and is only logged.
        SQLiteDatabase target = db;
        // started keeps endTransaction from running when beginTransaction itself threw.
        boolean started = false;
        try {
            target.beginTransaction();
            started = true;
            // bucket.getId() becomes the foreign key of every child row; saveBucket does not set
            // it, while a Bucket read back through findBucketByKey carries the stored id.
            int bucketId = bucket.getId();

            List<BucketImage> images = bucket.getImages();

            // Images are inserted before boxes so each image holds its new row id by the time a
            // box image below copies it into image_id.
            for (BucketImage image : images) {
                image.setBucketId(bucketId);
                ContentValues values = bucketImageToValues(image);
                // insert returns the new row id as a long, or -1 on failure, narrowed here to int.
                image.setId(Long.valueOf(db.insert("bucket_images", null, values)).intValue());
            }

            List<BucketBox> boxes = bucket.getBoxes();

            for (BucketBox box : boxes) {
                box.setBucketId(bucketId);
                ContentValues values = bucketBoxToValues(box);
                // The new box id is stored on the box first because its box images below copy it
                // into box_id.
                box.setId(Long.valueOf(db.insert("bucket_box", null, values)).intValue());

                List<BoxImage> boxImageList = box.getBoxImages();

                for (BoxImage boxImage : boxImageList) {
                    boxImage.setBoxId(box.getId());
                    // Each box image's bucket image must already carry a stored id, such as one of
                    // the images inserted above; a null bucket image throws here and rolls back
                    // the whole transaction.
                    boxImage.setImageId(boxImage.getBucketImage().getId());
                    values = boxImageToValues(boxImage);
                    db.insert("box_images", null, values);
                }
            }

            // Rewrites the bucket row inside the same transaction; updateBucket catches its own
            // errors, so a failed update does not stop the commit.
            updateBucket(bucket);
            target.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (started) {
                target.endTransaction();
            }
        }
    }

    /**
     * Every box of bucket id comes back with its box images filled through readBucketBoxes.
     */
    public List<BucketBox> getBucketBoxes(int id) {
        String where = "(bucket_id = " + id + ")";
        List<BucketBox> result = new ArrayList<BucketBox>();
        db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("bucket_box", bucketBoxColumns, where, null,
                null, null, null);

        return readBucketBoxes(result, cursor);
    }

    /**
     * Box images of box id, each with its bucket image attached; rows come in no set order since
     * the query passes none.
     */
    public List<BoxImage> getBoxImages(int id) {
        List<BoxImage> result = new ArrayList<BoxImage>();
        db = AppDatabaseHelper.getInstance(context).getReadableDatabase();
        String where = "(box_id = " + id + ")";
        Cursor cursor = db.query("box_images", boxImageColumns, where, null,
                null, null, null);

        return readBoxImages(result, cursor);
    }
}
