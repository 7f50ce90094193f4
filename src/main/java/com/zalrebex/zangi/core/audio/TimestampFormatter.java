/*
 * Supplies an account ID string formatted from the value returned by
 * ZangiWrapper.getEncriptionKey(true), and reports itself as neither available nor enabled.
 */
package com.zalrebex.zangi.core.audio;

import com.zalrebex.zangi.core.service.AccountProvider;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampFormatter extends CoreServiceBase implements AccountProvider {

	public TimestampFormatter() {
		super();
	}
	
	private String formatDate(){
		// The value is treated as seconds and scaled to milliseconds. The pattern gives 16 digits
		// in the default time zone: day, month, year, hour, minute, second, then the minutes
		// again.
		long timestamp = ZangiWrapper.getEncriptionKey(true) * 1000L;
		Date date = new Date(timestamp);
		SimpleDateFormat formatterId = new SimpleDateFormat("ddMMyyyyHHmmssmm");
		return date != null ? formatterId.format(date) : "";
	}
	@Override
	public String getAccountId() {
		return formatDate();
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

}
