/*
 * Gives Android resource ids stable names in two nested holders, StringIds for text and
 * DrawableIds for images. Each constant copies its value from the generated R class, so code can
 * refer to these names instead of R directly.
 */
package com.zalrebex;

public final class AppResources {
	/**
	 * Groups string ids by use: contact, message sending, sticker download, calendar day labels
	 * and the app name.
	 */
	public static final class StringIds {
		// common
        public final static int no_contact = R.string.no_contact;

		// services
		public final static int send_image_message = R.string.send_image_message;
		public final static int send_video_message = R.string.send_video_message;
		public final static int send_audio_message = R.string.send_audio_message;
		public final static int send_location_message = R.string.send_location_message;
		public final static int send_sticker = R.string.send_sticker;
        public final static int zangi_support_team = R.string.zangi_support_team;
		
		//sticker download
		public final static int download_complete = R.string.download_complete;
		public final static int download_failed = R.string.download_failed;
		public final static int downloading_sticker = R.string.downloading_sticker;
		
		////calendar week days///
		public final static int day_yesterday = R.string.day_yesterday;
		public final static int day_today = R.string.day_today;
		public final static int day_monday = R.string.day_monday;
		public final static int day_tuesday = R.string.day_tuesday;
		public final static int day_wednesday = R.string.day_wednesday;
		public final static int day_thursday = R.string.day_thursday;
		public final static int day_friday = R.string.day_friday;
		public final static int day_saturday = R.string.day_saturday;
		public final static int day_sunday = R.string.day_sunday;
		
		public final static int app_name = R.string.app_name;
	}

	public static final class DrawableIds {
		/**
		 * The constant's name differs from the resource it points to, which ends in "notify".
		 */
		public static final int sticker_download_icn_notification = R.drawable.sticker_download_icn_notify;
	}
}
