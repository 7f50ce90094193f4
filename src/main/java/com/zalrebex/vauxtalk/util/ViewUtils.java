package com.zalrebex.vauxtalk.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.action.CallSignal;
import com.zalrebex.zangi.core.enums.FileExtensionType;

import java.util.Locale;

/**
 * Static helpers for views: right-to-left text, tints, file icons, text measuring and the colours
 * of the incoming-call swipe control.
 */
public class ViewUtils {

	private static boolean isRtlLocale() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	/** In a right-to-left language the text reads right to left whatever its first letter. */
	public static void setRtlTextDirection(TextView view) {
		if (isRtlLocale()) {
			view.setTextDirection(View.TEXT_DIRECTION_RTL);
		}
	}

	/** In a right-to-left language typed text starts at the right edge. */
	public static void setRtlTextAlignment(TextView view) {
		if (isRtlLocale()) {
			view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		}
	}

	/** Background tint: normal colour when enabled, the other one when disabled. */
	public static void applyNormalTint(View view, Context context, int colorRes, int disabledColorRes) {
		ViewCompat.setBackgroundTintList(view, new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
				new int[]{ContextCompat.getColor(context, disabledColorRes), ContextCompat.getColor(context, colorRes)}));
	}

	/** Background tint: normal colour, the other one while pressed. */
	public static void applyPressedTint(View view, Context context, int colorRes, int pressedColorRes) {
		ViewCompat.setBackgroundTintList(view, new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
				new int[]{ContextCompat.getColor(context, pressedColorRes), ContextCompat.getColor(context, colorRes)}));
	}

	/** Makes a list inside a scrolling parent as tall as all its rows. */
	public static void fitListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		listView.getLayoutParams().height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.requestLayout();
	}

	/** Shows text with part of it clickable. */
	public static void setClickableSpan(TextView view, String text, String part, ClickableSpan span) {
		SpannableString s = new SpannableString(text);
		int start = text.indexOf(part);
		if (start >= 0) {
			s.setSpan(span, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(s);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/** The theme's preferred list row height in pixels. */
	public static int getListItemHeight(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
		return (int) value.getDimension(context.getResources().getDisplayMetrics());
	}

	public static void setFileIcon(ImageView view, FileExtensionType type) {
		view.setImageResource(type == FileExtensionType.AUDIO ? R.drawable.audio_msg : R.drawable.conversation_file);
	}

	/** The icon of a file whose download has started, dimmed until the row is bound again. */
	public static void showFileLoading(ImageView view, FileExtensionType type) {
		setFileIcon(view, type);
		view.setAlpha(0.5f);
	}

	public static String getFileExtensionLabel(FileExtensionType type, String fileType) {
		return fileType == null || fileType.isEmpty() ? type.name() : fileType.toUpperCase();
	}

	public static float measureTextWidth(String text, float textSize) {
		TextPaint paint = new TextPaint();
		paint.setTextSize(textSize);
		return paint.measureText(text);
	}

	public static float measureSpannedWidth(CharSequence text, float textSize, Context context) {
		TextPaint paint = new TextPaint();
		paint.setTextSize(textSize);
		paint.density = context.getResources().getDisplayMetrics().density;
		return Layout.getDesiredWidth(text, paint);
	}

	public static String removeTrailingChar(String text, Character c) {
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == c) {
			end--;
		}
		return text.substring(0, end);
	}

	/**
	 * Colour filter of the swipe control's background (multiplied over it): white far from a
	 * target, turning red (decline), green (accept) or blue (message) as value goes to 255.
	 */
	public static int getColorForStyle(int value, CallSignal action) {
		int v = Math.min(255, Math.max(0, value)), rest = 255 - v;
		switch (action) {
			case DECLINE:
				return Color.rgb(255, rest, rest);
			case ACCEPT:
				return Color.rgb(rest, 255, rest);
			case MESSAGE:
				return Color.rgb(rest, rest, 255);
			default:
				return Color.WHITE;
		}
	}

	/** Colour of the knob's icon: the action's colour far from the target, white on it. */
	public static int getAltColorForStyle(int value, CallSignal action) {
		int v = Math.min(255, Math.max(0, value));
		int c = getColorForStyle(255, action);
		return Color.rgb(Color.red(c) + (255 - Color.red(c)) * v / 255, Color.green(c) + (255 - Color.green(c)) * v / 255,
				Color.blue(c) + (255 - Color.blue(c)) * v / 255);
	}
}
