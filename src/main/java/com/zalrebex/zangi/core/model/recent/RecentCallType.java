/*
 * Lists call kinds, each paired with a fixed int code and a label, and maps a code back to its
 * constant.
 */
package com.zalrebex.zangi.core.model.recent;

public enum RecentCallType {
	
	INCOMING(1, "Incoming"),
	OUTGOING(2, "Outgoing"),
	CALLBACK(3, "Callback"),
	CANCELED(4, "Canceled"),
	MISSED(5, "Missed"),
	FAILED(6, "Failed"),
	ZANGI_OUT(7, "Zangi_out");
	
	private int code;
	private String label;

	private RecentCallType(int code, String label) {
		this.code = code;
		this.label = label;
	}
	
	/**
	 * Scans all seven constants in order; an unknown code such as 0 or 8 returns null, so callers
	 * must check the result.
	 */
	public static RecentCallType fromCode(int code) {
		for (RecentCallType type : RecentCallType.values()) {
			if (code == type.getCode()) {
				return type;
			}
		}
		return null;
	}
	
	public int getCode() {
		return code;
	}
	
}
