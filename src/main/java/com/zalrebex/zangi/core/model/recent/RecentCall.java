/*
 * Carries one call-log entry as a serializable bean: the dialed number and its normalized form,
 * the call type, start and end times, duration, display and contact names, and traffic. Setters
 * store values unchanged and getters return them; no field is computed from another.
 */
package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;

import com.zalrebex.zangi.core.media.MediaType;

public class RecentCall implements Serializable {
	
	private long id;
	private String number;
	private RecentCallType type;
	private long time;
	/**
	 * Starts as an empty string rather than null, so it stays non-null until a caller passes null
	 * to the setter.
	 */
	private String displayName = "";
	private String contactName;
	private long duration;
	/**
	 * Transient, so Java serialization skips it and a deserialized entry comes back with a null
	 * media type.
	 */
	private transient MediaType mediaType;
	/**
	 * Holds -1 until setRecentId is called, so callers can test for -1 to see that no id was
	 * assigned.
	 */
	private long recentId = -1;
	private long endTime;
	/**
	 * The number normalized with the user's country code; calls of one number group by it.
	 */
	private String e164Number;
	/**
	 * Bytes the call carried; -1 when not known.
	 */
	private long callTraffic = -1;
	
	public String getNumber() {
		return number;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public void setType(RecentCallType type) {
		this.type = type;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public RecentCallType getType() {
		return type;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getTime() {
		return time;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getContactName() {
		return contactName;
	}

	public void setRecentId(long id) {
		this.recentId = id;
	}

	public long getRecentId() {
		return recentId;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getE164Number() {
		return e164Number;
	}

	public void setE164Number(String e164Number) {
		this.e164Number = e164Number;
	}

	public long getCallTraffic() {
		return callTraffic;
	}

	public void setCallTraffic(long callTraffic) {
		this.callTraffic = callTraffic;
	}
}
