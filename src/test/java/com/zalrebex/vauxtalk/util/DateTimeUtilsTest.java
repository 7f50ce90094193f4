/*
 * Checks how DateTimeUtils formats a timestamp for the chat list and for a message bubble: today
 * gives only the HH:mm time, yesterday the localized day_yesterday word, and older days a dd.MM.yy
 * date, with the message form adding the time to the last two. Expected strings are built with
 * SimpleDateFormat in the default locale, so the test holds for whichever locale it runs in.
 */
package com.zalrebex.vauxtalk.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.ZangiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class DateTimeUtilsTest {

    /**
     * Local time daysAgo days back at hour:minute, keeping the current seconds and milliseconds;
     * at(1, 9, 7) is yesterday at 09:07.
     */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void chatAndMessageTimes() {
        Context context = RuntimeEnvironment.getApplication();
        String yesterday = context.getString(R.string.day_yesterday);
        // The earlier of 00:05 today and now, so the value is never in the future, even in the
        // first minutes after midnight, and is always on today's date.
        long today = Math.min(at(0, 0, 5), System.currentTimeMillis());
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(today), DateTimeUtils.formatChatTime(today, context));
        // For today the message form carries nothing beyond the chat form's bare time.
        assertEquals(DateTimeUtils.formatChatTime(today, context), DateTimeUtils.formatMessageTime(today, context));

        assertEquals(yesterday, DateTimeUtils.formatChatTime(at(1, 9, 7), context));
        assertEquals(yesterday + " 09:07", DateTimeUtils.formatMessageTime(at(1, 9, 7), context));

        long old = at(20, 18, 30);
        String date = new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(old);
        assertEquals(date, DateTimeUtils.formatChatTime(old, context));
        assertEquals(date + " 18:30", DateTimeUtils.formatMessageTime(old, context));
    }
}
