/*
 * Turns epoch-millisecond times and Calendar values into display text. The text covers relative
 * day labels, short and long dates, clock times that follow the device's 12- or 24-hour setting,
 * "last online" phrases, and call or voice-message durations. Words come from string resources
 * through the application context, and patterns use the default locale. formatChatTime and
 * formatMessageTime build on formatTime and formatDay. The day logic relies on isSameDay and
 * cachedCalendar, which come from the DateUtils base.
 */
package com.zalrebex.vauxtalk.util;

import android.content.Context;
import android.provider.Settings;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeUtils extends DateUtils {
	
	static final DateFormat defaultDateFormat = DateFormat.getInstance();
	static final DateFormat dateTimeFormat2 = DateFormat.getDateTimeInstance();
	static final DateFormat timeFormat = DateFormat.getTimeInstance();
	
	public static String yesterdayText() {
		return ZangiMainApplication.getContext().getResources().getString(R.string.day_yesterday);
	}	
	
	
	/**
	 * Labels a time relative to now when it lies in the last six days (518,400,000 ms, still
	 * within int range). Inside that window it gives "today" or "yesterday" by calendar day,
	 * otherwise a weekday name; outside it gives dd.MM.yy. Example: three days ago gives a weekday
	 * name, seven days ago the numeric date, and a future time always gets the numeric date
	 * because the difference is negative.
	 */
	public static String formatDay(long dateInMillis) {
		long currentTime = System.currentTimeMillis();
		Calendar date = new GregorianCalendar();
		date.setTime(new Date(dateInMillis));
		Calendar yesterday = new GregorianCalendar();
		// Yesterday is the instant exactly 24 hours (86,400,000 ms) before now, and isSameDay then
		// compares calendar days.
		yesterday.setTime(new Date(currentTime -1000 * 60 * 60 * 24));
		Calendar today = Calendar.getInstance();
		int dayOfWeek;
		
		if (currentTime - dateInMillis >= 0 && currentTime - dateInMillis < 1000 * 60 * 60 * 24 * 6) {
			
			// Sets the inherited cachedCalendar before the weekday branch reads DAY_OF_WEEK from
			// it; the today and yesterday checks use date instead.
			cachedCalendar.setTimeInMillis(dateInMillis);
			if (isSameDay(date, today)) {
				return ZangiMainApplication.getContext().getResources().getString(R.string.day_today);
			} else if (isSameDay(date, yesterday)) {
				return ZangiMainApplication.getContext().getResources().getString(R.string.day_yesterday);
			} else {
				dayOfWeek = cachedCalendar.get(Calendar.DAY_OF_WEEK);
				return dayName(cachedCalendar, dayOfWeek);
			}
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());		    
			return sdf.format(date.getTime());
		}
	}		
	
	
	/**
	 * Reads the system TIME_12_24 setting: only the value "12" selects hh:mm:ss with an AM/PM
	 * marker, while null or any other value gives 24-hour HH:mm:ss. Example: 14:05:09 prints as
	 * 02:05:09 PM in an English locale with the 12-hour setting, and 14:05:09 otherwise.
	 */
	public static String formatTimeWithSeconds(long dateInMillis, Context context){
		Date date = new Date(dateInMillis);	   
		SimpleDateFormat sdfHour;
		String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24); 
		if (timeFormat != null && timeFormat.equals("12")) {
			sdfHour = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
		} else {
			sdfHour = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		}
	    return sdfHour.format(date);
	}

	
	/**
	 * Builds a last-seen phrase from string resources. It gives the clock time when date1 falls on
	 * today or on the day 24 hours back, and the date alone when date1 is 30 or more days before
	 * now. Otherwise it gives the date plus the time. Example: 5 days ago gives date and time,
	 * while 40 days ago gives only the date.
	 */
	public static String formatLastOnline(Calendar date1) {
		Calendar date2 = Calendar.getInstance();
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yy",Locale.getDefault());
		SimpleDateFormat sdfHour;
		String timeFormat = Settings.System.getString(ZangiApplication.getContext().getContentResolver(), Settings.System.TIME_12_24); 
		if (timeFormat != null && timeFormat.equals("12")) {
			sdfHour = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		} else {
			sdfHour = new SimpleDateFormat("HH:mm",Locale.getDefault());
		}

		Calendar yesterday = new GregorianCalendar();
		yesterday.setTime(new Date(date2.getTimeInMillis() - 1000 * 60 * 60 * 24));

		if (isSameDay(date1, date2)) {
			return  String.format("%s %s %s",
					ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), ZangiMainApplication.getContext().getResources().getString(R.string.at_),
					sdfHour.format(date1.getTime()));
		} else if(isSameDay(date1, yesterday)) {		
			return  String.format("%s %s %s %s",
					ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today),
					yesterdayText().toLowerCase(), ZangiMainApplication.getContext().getResources().getString(R.string.at),
					sdfHour.format(date1.getTime()));	
		} else {
			long timeDifference = date2.getTime().getTime() - date1.getTime().getTime();	
			// Thirty days is 2,592,000,000 ms, past the int limit; the int product 86,400,000 is
			// widened to long by the 30L factor before the last multiplication.
			long monthInLong = 1000 * 60 * 60 * 24 * 30L;		
			if (timeDifference >= monthInLong) {
				return  String.format("%s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), ZangiMainApplication.getContext().getResources().getString(R.string.on),
						sdfDate.format(date1.getTime()));		
			} else {
				return  String.format("%s %s %s %s %s", ZangiMainApplication.getContext().getResources().getString(R.string.last_online_today), ZangiMainApplication.getContext().getResources().getString(R.string.on),
						sdfDate.format(date1.getTime()), ZangiMainApplication.getContext().getResources().getString(R.string.at), sdfHour.format(date1.getTime()));		
			}
		}
	}
	
	
	/**
	 * Only dayOfWeek decides the result; date is not read. It expects Calendar.DAY_OF_WEEK values
	 * from SUNDAY (1) to SATURDAY (7), and any other value yields an empty string.
	 */
	public static String dayName(Calendar date, int dayOfWeek) {
		switch (dayOfWeek) {
		case Calendar.MONDAY:
			return ZangiMainApplication.getContext().getResources().getString(R.string.day_monday);
		case Calendar.TUESDAY:
			return ZangiMainApplication.getContext().getResources().getString(R.string.day_tuesday);
		case Calendar.WEDNESDAY:
			return ZangiMainApplication.getContext().getResources().getString(R.string.day_wednesday);
		case Calendar.THURSDAY:
			return ZangiMainApplication.getContext().getResources().getString(R.string.day_thursday);
		case Calendar.FRIDAY:
			return ZangiMainApplication.getContext().getResources().getString(R.string.day_friday);
		case Calendar.SATURDAY:
			return ZangiMainApplication.getContext().getResources().getString(R.string.day_saturday);
		case Calendar.SUNDAY:
			return ZangiMainApplication.getContext().getResources().getString(R.string.day_sunday);
		default:
			return "";
		}
	}	
	
	/**
	 * Full month name, two-digit day and four-digit year, with month names from the default
	 * locale.
	 */
	public static String formatLongDate(long dateInMillis) {
		Date date = new Date(dateInMillis);
	    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());	    
	    return sdf.format(date);
	}
	
	public static String formatTime(long date,Context context) {
		Date date1 = new Date(date);
		SimpleDateFormat sdf;
		String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24); 
		if (timeFormat != null && timeFormat.equals("12")) {
			sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		} else {
			sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		}
		return sdf.format(date1);

	}
	
	/**
	 * The time of a chat's last message in the chat list: the clock time today, otherwise the day
	 * as formatDay gives it.
	 */
	public static String formatChatTime(long date, Context context) {
		Calendar day = new GregorianCalendar();
		day.setTimeInMillis(date);
		return isSameDay(day, Calendar.getInstance()) ? formatTime(date, context) : formatDay(date);
	}

	/**
	 * The time of a message in a result list: the clock time today, otherwise the day and the
	 * clock time.
	 */
	public static String formatMessageTime(long date, Context context) {
		// formatChatTime returns this same clock text for a time today, so equality is taken as
		// today. Any other day gets its formatDay label in front; for example, yesterday at 09:30
		// gives the yesterday label, a space and 09:30.
		String time = formatTime(date, context);
		return formatChatTime(date, context).equals(time) ? time : formatDay(date) + " " + time;
	}

	/**
	 * Splits milliseconds into whole seconds, minutes and hours, dropping leftover milliseconds.
	 * Example: 3,725,000 ms is 3725 s, giving sec 5, min 2 and hour 1, so "01:02:05"; 59,000 ms
	 * gives "00:59". Hours past 99 keep all their digits.
	 */
	public static String formatDuration(long durationInMillis) {
		long ratio = 1000;
		int sec = (int) ((durationInMillis / ratio) % 60);
		int min = (int) (((durationInMillis / ratio) % 3600) / 60);
		int hour = (int) (durationInMillis / ratio / 3600);
		
		String secToString = Integer.toString(sec);
		String minToString = Integer.toString(min);
		String hourToString = Integer.toString(hour);
		
		// Firstly pad all to 2 symbols
		for (int i = 0; i < 2; i++) {
			if (secToString.length() < 2) {
				secToString = "0" + secToString;
			}
			if (minToString.length() < 2) {
				minToString = "0" + minToString;
			}
			if (hourToString.length() < 2) {
				hourToString = "0" + hourToString;
			}
		}
		
		// The hour field appears only once at least one full hour has passed.
		return hour > 0 ? 
				hourToString + ":" + minToString + ":" + secToString : minToString + ":" + secToString;
	}

	/** A voice message's seconds as m:ss, e.g. "75" gives "1:15"; text that is not a number keeps the "0:" form. */
	public static String formatVoiceDuration(String seconds) {
		try {
			int s = Integer.parseInt(seconds);
			return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
		} catch (NumberFormatException e) {
			return "0:" + seconds;
		}
	}
	
	
}
