package com.zalrebex.zangi.core;

/**
 * Signalling event from the native engine (or one the Java helpers in ZangiWrapper emit).
 * messageType is free text (cookie header on REG_SUCCESS, error text on REG_FAILURE, CallInfo
 * JSON on CALL STATUS); settings is the REG_SUCCESS settings JSON; bData is "socket allowed in
 * background" on REG_SUCCESS and the video flag on VIDEO_ON; local marks a locally caused end.
 */
public class RtmpEvent {
	private final String callNumber;
	private final String displayName;
	private final String callId;
	private final String messageType;
	private final String settings;
	private final RtmpEventType eventType;
	private boolean bData;
	private boolean local;

	public RtmpEvent(String callNumber, String displayName, String callId, String messageType, String settings, RtmpEventType eventType) {
		this.callNumber = callNumber;
		this.displayName = displayName;
		this.callId = callId;
		this.messageType = messageType;
		this.settings = settings;
		this.eventType = eventType;
	}

	public RtmpEvent(String callNumber, String displayName, String callId, String messageType, String settings, int eventType, boolean bData, boolean local) {
		this(callNumber, displayName, callId, messageType, settings, RtmpEventType.fromCode(eventType));
		this.bData = bData;
		this.local = local;
	}

	public RtmpEventType getEventType() {
		return eventType;
	}

	public String getCallId() {
		return callId;
	}

	public String getCallNumber() {
		return callNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getSettings() {
		return settings;
	}

	public boolean isbData() {
		return bData;
	}

	public boolean isLocal() {
		return local;
	}

	@Override
	public String toString() {
		return "RtmpEvent{" + eventType + ", callId=" + callId + ", number=" + callNumber + "}";
	}
}
