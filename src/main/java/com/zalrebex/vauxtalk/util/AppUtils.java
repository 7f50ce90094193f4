package com.zalrebex.vauxtalk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.ZangiApplication;

import java.io.InputStream;
import java.util.Locale;

/**
 * Small static helpers of the app: sizes, phone number display, bitmaps and input checks.
 */
public class AppUtils {

	public static int dpToPxSystem(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int applyDimensionPx(float dp, Resources res) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * Formats a number for display in the device's country; text that is not a number (a name)
	 * and numbers the formatter cannot handle come back as they are.
	 */
	public static String formatPhoneNumber(String number) {
		if (number == null || !number.matches("\\+?\\d+")) {
			return number;
		}
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted == null ? number : formatted;
	}

	public static String formatCountryCode(String code) {
		return code.startsWith("+") ? code : "+" + code;
	}

	/**
	 * Turns a number into the international dialling form with the "00" prefix: "+37491..." and
	 * "37491..." both become "0037491...".
	 */
	public static String padWithZeros(String number) {
		String digits = number.startsWith("+") ? number.substring(1) : number;
		return digits.startsWith("00") ? digits : "00" + digits;
	}

	public static boolean isValidNumber(String number) {
		return number != null && number.matches("\\d{4,15}");
	}

	/** At least six characters and no white space. */
	public static boolean isStrongPassword(String password) {
		return password != null && password.length() >= 6 && !password.matches(".*\\s.*");
	}

	/** The phone book keeps a type number or a custom label; no label reads as mobile. */
	public static String getPhoneTypeLabel(String label, Context context) {
		if (label == null || label.isEmpty()) {
			return context.getString(R.string.title_mobile);
		}
		if (label.matches("\\d+")) {
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), Integer.parseInt(label), label).toString();
		}
		return label;
	}

	/** Shows text with each case-insensitive match of query in the app colour. */
	public static void setHighlightedText(TextView view, CharSequence text, String query, TextView.BufferType type) {
		if (text == null || query == null || query.isEmpty()) {
			view.setText(text, type);
			return;
		}
		SpannableString span = new SpannableString(text);
		String lower = text.toString().toLowerCase();
		String q = query.toLowerCase();
		int color = ContextCompat.getColor(view.getContext(), R.color.app_main_color);
		for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length())) {
			span.setSpan(new ForegroundColorSpan(color), i, i + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(span, type);
	}

	/** The flag of a country from the assets, "flags/<iso>.png"; null when there is none. */
	public static Bitmap loadFlagBitmap(String iso) {
		if (iso == null) {
			return null;
		}
		try {
			InputStream in = ZangiApplication.getContext().getAssets().open("flags/" + iso.toLowerCase() + ".png");
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static int millisToSeconds(long millis) {
		return (int) (millis / 1000);
	}

	public static float getSmoothedAmplitude(MediaRecorder recorder) {
		try {
			return recorder == null ? 0 : recorder.getMaxAmplitude();
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	/** Amplitude (0-32767) as a level in decibels, 0 for silence. */
	public static Float amplitudeToLevel(float amplitude) {
		return amplitude < 1 ? 0f : (float) (20 * Math.log10(amplitude));
	}

	/** The bitmap cropped to a circle; null stays null. */
	public static Bitmap toCircleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return out;
	}

	/** A box blur of the given radius, run horizontally then vertically on a copy. */
	public static Bitmap fastBlur(Bitmap bitmap, int radius) {
		Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = out.getWidth(), h = out.getHeight();
		int[] px = new int[w * h];
		out.getPixels(px, 0, w, 0, 0, w, h);
		px = blurPass(px, w, h, radius, 1, w);
		px = blurPass(px, h, w, radius, w, 1);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	// Averages each pixel over radius neighbours along lines of length len (step between pixels).
	private static int[] blurPass(int[] src, int len, int lines, int radius, int step, int lineStep) {
		int[] dst = new int[src.length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++, n++) {
					int c = src[l * lineStep + k * step];
					a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
				}
				dst[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return dst;
	}

	public static int getDisplayWidth(Activity activity) {
		return getDisplaySize(activity)[0];
	}

	public static int getDisplayHeight(Activity activity) {
		return getDisplaySize(activity)[1];
	}

	public static int[] getRealDisplaySize(Activity activity) {
		Point p = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(p);
		return new int[]{p.x, p.y};
	}

	public static int[] getDisplaySizeWithoutStatusBar(Activity activity) {
		int[] size = getDisplaySize(activity);
		Resources res = activity.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		size[1] -= id > 0 ? res.getDimensionPixelSize(id) : 0;
		return size;
	}

	private static int[] getDisplaySize(Activity activity) {
		Point p = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(p);
		return new int[]{p.x, p.y};
	}
}
