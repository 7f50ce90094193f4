package com.zalrebex.zangi.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind of an instant (non-stored) chat event, carried with RTMP_CHAT_EVENT_TYPE_INST_MESSAGE.
 */
public enum InstMessageType {
	ZLMessage_SEEN(1), ZLMessage_COMPOSING(2), ZLMessage_PAUSED(3), ZLUser_ONLINESTATUS(4);

	private static final Map<Integer, InstMessageType> BY_CODE = new HashMap<Integer, InstMessageType>();

	static {
		for (InstMessageType t : values()) {
			BY_CODE.put(t.code, t);
		}
	}

	private final int code;

	InstMessageType(int code) {
		this.code = code;
	}

	/**
	 * Returns null for a code without a constant.
	 */
	public static InstMessageType fromCode(int code) {
		return BY_CODE.get(code);
	}

	public int getCode() {
		return code;
	}
}
