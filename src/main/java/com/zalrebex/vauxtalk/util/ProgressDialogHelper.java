package com.zalrebex.vauxtalk.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps at most one progress dialog; showing a new one dismisses the previous one first.
 */
public class ProgressDialogHelper {

	private static ProgressDialog dialog;

	/**
	 * Does nothing when no dialog was shown or it is already hidden; the reference is released either
	 * way.
	 */
	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	private static void setDialog(ProgressDialog dialog) {
		ProgressDialogHelper.dialog = dialog;
	}

	public static void showDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		showDialog(context, title, message, indeterminate, false, null);
	}

	public static void showDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener listener) {

		// Without a context (a fragment already detached) nothing is shown: a dialog needs an
		// activity's window, and the application context has none.
		if (context == null) {
			return;
		}

		dismissDialog();
		dialog = ProgressDialog.show(context, title, message, indeterminate,
				cancelable, listener);
		setDialog(dialog);
	}
}
