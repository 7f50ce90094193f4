/*
 * Builds alert dialogs in the app's dialog theme and shows them through showDialog, which shows a
 * dialog and then styles it. Styling colours the buttons and records a weak reference to the
 * dialog in one shared static list. dismissDialogs walks that list, closes the recorded dialogs
 * that are still alive and showing, and then empties it. So it closes only dialogs that went
 * through styleDialog since its last call.
 */
package com.zalrebex.vauxtalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.zalrebex.vauxtalk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the app's alert dialogs in its dialog theme, colours their buttons and keeps the shown
 * ones so that a screen can close them all when it goes away.
 */
public class DialogUtils {
	/**
	 * Weak references let a closed or abandoned dialog, and the context it holds, be garbage
	 * collected while listed. Every read and write of the list locks on the list itself.
	 */
	private static final List<WeakReference<AlertDialog>> shown = new ArrayList<>();

	public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context, R.style.AppDialogTheme);
	}

	/** Colours the buttons of a shown dialog in the app colour and keeps it for dismissDialogs. */
	public static void styleDialog(AlertDialog dialog) {
		// Buttons exist only once the dialog has been shown, which is why showDialog styles after
		// calling show. A button that was never set is null and is skipped.
		int color = ContextCompat.getColor(dialog.getContext(), R.color.app_main_color);
		for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
			Button b = dialog.getButton(which);
			if (b != null) {
				b.setTextColor(color);
			}
		}
		synchronized (shown) {
			// Styling the same dialog twice records it twice; dismissDialogs copes because it
			// dismisses only entries that are still showing.
			shown.add(new WeakReference<>(dialog));
		}
	}

	public static void showDialog(AlertDialog dialog) {
		if (!dialog.isShowing()) {
			dialog.show();
		}
		styleDialog(dialog);
	}

	public static void dismissDialogs() {
		synchronized (shown) {
			for (WeakReference<AlertDialog> ref : shown) {
				AlertDialog d = ref.get();
				if (d != null && d.isShowing()) {
					d.dismiss();
				}
			}
			// Empties the list, including entries whose dialog was already collected or no longer
			// showing, so each dialog is dismissed at most once.
			shown.clear();
		}
	}

	public static void showMessageDialog(Context context, int message, boolean cancelable) {
		showAlertDialog(context, R.string.titel_zangi, message, R.string.ok, null, cancelable);
	}

	public static void showAlertDialog(Context context, int title, int message, int button,
									   DialogInterface.OnClickListener listener, boolean cancelable) {
		showDialog(createAlertDialogBuilder(context).setTitle(title).setMessage(message)
				.setPositiveButton(button, listener).setCancelable(cancelable).create());
	}

	public static void showConfirmDialog(Context context, int title, int message, int positive, int negative,
										 DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative, boolean cancelable) {
		// Resolves the message resource to its text and delegates to the String overload.
		showConfirmDialog(context, title, context.getString(message), positive, negative, onPositive, onNegative, cancelable);
	}

	public static void showConfirmDialog(Context context, int title, String message, int positive, int negative,
										 DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative, boolean cancelable) {
		showDialog(createAlertDialogBuilder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positive, onPositive).setNegativeButton(negative, onNegative)
				.setCancelable(cancelable).create());
	}

	public static void showConfirmDialog(Context context, int title, int message, int positive, int negative, int neutral,
										 DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative,
										 DialogInterface.OnClickListener onNeutral, boolean cancelable) {
		showDialog(createAlertDialogBuilder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positive, onPositive).setNegativeButton(negative, onNegative)
				.setNeutralButton(neutral, onNeutral).setCancelable(cancelable).create());
	}
}
