package com.zalrebex.vauxtalk.util;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Text view helpers.
 */
public class TextViewUtils {

	/** File names stay on one line, shortened in the middle so the extension stays visible. */
	public static void applyStyle(TextView view) {
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	}
}
