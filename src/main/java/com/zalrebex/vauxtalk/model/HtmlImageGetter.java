package com.zalrebex.vauxtalk.model;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Gives Html.fromHtml the smiley drawable an <img src="name"> names, sized for a line of text:
 * small in one-line previews, larger in chat messages. An unknown name gives no image.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    private final Resources res;
    private final boolean small;

    public HtmlImageGetter(Resources res, boolean small) {
        this.res = res;
        this.small = small;
    }

    @Override
    public Drawable getDrawable(String source) {
        int id = res.getIdentifier(source, "drawable", "com.zalrebex.vauxtalk");
        if (id == 0) {
            return null;
        }
        Drawable d = res.getDrawable(id);
        int size = (int) ((small ? 18 : 24) * res.getDisplayMetrics().density);
        d.setBounds(0, 0, size, size);
        return d;
    }
}
