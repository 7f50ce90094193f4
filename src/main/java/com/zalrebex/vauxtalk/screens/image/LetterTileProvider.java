/*
 * Draws square avatar tiles: a background colour chosen by id from a resource colour array, with
 * the first character of a display name drawn upper-cased and centred in white. The constructor
 * fixes the tile and font sizes from either the large or the thumbnail dimensions.
 * createLetterTile reuses one Canvas, one Rect and one char buffer across calls, so calls must not
 * overlap between threads.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.zalrebex.vauxtalk.R;

public class LetterTileProvider {
    private final TextPaint textPaint = new TextPaint();
    private final Rect bounds = new Rect();
    private final Canvas canvas = new Canvas();
    /**
     * Only index 0 is ever drawn; each call overwrites it.
     */
    private final char[] letterBuffer = new char[2];
    private final int tileSize;
    private final int fontSize;
    private final TypedArray colors;
    private final Bitmap defaultAvatar;

    public LetterTileProvider(Context context, boolean isLarge) {
        final Resources res = context.getResources();

        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        colors = res.obtainTypedArray(R.array.letter_tile_colors);

        if (isLarge) {
            fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
            tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        } else {
            fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size_tumb);
            tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size_tumb);
        }

        defaultAvatar = BitmapFactory.decodeResource(res, R.drawable.chat_default_avatar);
    }

    // Picks one of the first seven tile colours from the id
    private int pickColor(long id) {
        // Example: id 23 gives 23 % 7 = 2, which selects the third colour. Color.BLACK is used
        // when that entry holds no colour.
        int index = (int) id % 7;
        return colors.getColor(index, Color.BLACK);
    }

    /**
     * Checks whether the character is a-z, A-Z or 0-9.
     *
     * @param c the character to check
     * @return true if the character is an ASCII letter or digit, false otherwise
     */
    private static boolean isAsciiAlphanumeric(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9');
    }

    public Bitmap createLetterTile(String displayName, String lookupKey, long id) {
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        // An empty name becomes a single space so charAt(0) cannot fail; a null name throws
        // NullPointerException.
        String input = (displayName.isEmpty()? " " : displayName);
        char c = input.charAt(0);
        final Canvas canvas = this.canvas;
        // The shared canvas now draws into this call's new bitmap, which is returned.
        canvas.setBitmap(bitmap);

        final int color = pickColor(id);
        canvas.drawColor(color);

        if (isAsciiAlphanumeric(c)) {
            final int xOffset = tileSize / 2;
            final int yOffset = tileSize / 2;
            letterBuffer[0] = Character.toUpperCase(c);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, bounds);
            // The baseline sits below the centre by half the glyph's bound height, which centres
            // the glyph vertically. Example: with tileSize 100 and bounds top -36, bottom 0, the
            // baseline is 50 + 18 = 68.
            canvas.drawText(letterBuffer, 0, 1, xOffset, yOffset + (bounds.bottom - bounds.top) / 2, textPaint);
        } else {
            final int xOffset = tileSize / 2;
            final int yOffset = tileSize / 2;

            letterBuffer[0] = Character.toUpperCase(c);
            textPaint.setTextSize(fontSize);
            textPaint.getTextBounds(letterBuffer, 0, 1, bounds);
            canvas.drawText(letterBuffer, 0, 1, xOffset, yOffset + (bounds.bottom - bounds.top) / 2, textPaint);
        }

        return bitmap;
    }
}
