package com.zalrebex.vauxtalk;

/**
 * Attribute sets of the app's own views.
 */
public final class AppStyles {

	public static final class Styles {
		/** The ProgressRecorder attributes, read by index in the order of the styleable. */
		public static final int[] ProgressRecorder = R.styleable.ProgressRecorder;
	}
}
