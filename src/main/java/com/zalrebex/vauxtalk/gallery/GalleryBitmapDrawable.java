/*
 * Draws one bitmap stretched to fill the drawable's bounds, and reports the bitmap's pixel size as
 * its intrinsic size, or zero when no bitmap is set. Replacing the bitmap through setBitmap marks
 * it as changed and asks the host to redraw, so the owner never has to invalidate the view itself.
 */
package com.zalrebex.vauxtalk.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class GalleryBitmapDrawable extends Drawable {

    private final Rect drawBounds = new Rect();
    private Bitmap bitmap;
    /**
     * Set to true by setBitmap and read through isBitmapChanged. Nothing in this class clears it,
     * so it records whether the bitmap was ever replaced after construction.
     */
    private boolean bitmapChanged;
    private boolean gravityPending;
    private int gravity;

    public GalleryBitmapDrawable(Bitmap b) {
        this.bitmap = b;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap b) {
        bitmapChanged = true;
        bitmap = b;
        // invalidateSelf asks the attached callback to redraw, so the new bitmap appears on screen
        // without the owner calling invalidate.
        invalidateSelf();
    }

    public boolean isBitmapChanged() {
        return bitmapChanged;
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are copied into the reused drawBounds rect on each draw, so no Rect is allocated
        // per frame. The null source rect below scales the whole bitmap into it without keeping
        // its aspect ratio: a 200x100 bitmap drawn into 400x400 bounds is stretched to a square.
        copyBounds(drawBounds);
        if (bitmap != null) {
            if (gravityPending) {
                int intrinsicWidth = super.getIntrinsicWidth();
                int intrinsicHeight = super.getIntrinsicHeight();
                Rect bounds = getBounds();
                Gravity.apply(gravity, intrinsicWidth, intrinsicHeight, bounds, drawBounds);
                gravityPending = false;
            }
            canvas.drawBitmap(bitmap, null, drawBounds, null);
        }
    }

    @Override
    public int getMinimumWidth() {
        return 0;
    }

    @Override
    public int getMinimumHeight() {
        return 0;
    }

    @Override
    public int getIntrinsicHeight() {
        // Intrinsic size follows the bitmap's pixels, so a wrap_content view sizes itself to the
        // image, and to 0 while the bitmap is null.
        if (bitmap != null) {
            return bitmap.getHeight();
        }
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        if (bitmap != null) {
            return bitmap.getWidth();
        }
        return 0;
    }

    @Override
    public int getOpacity() {
        // The drawable reports itself as opaque whatever the bitmap's pixels are. setAlpha and
        // setColorFilter below ignore their arguments, so transparency and tints never change what
        // is drawn.
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
