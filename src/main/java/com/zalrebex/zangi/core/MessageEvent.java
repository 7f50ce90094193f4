/*
 * Carries one event, either a text message or a file-transfer notice, depending on which
 * constructor built it; fields that constructor does not set stay null, or 0 for fileSize.
 */
package com.zalrebex.zangi.core;

import java.nio.charset.Charset;

public class MessageEvent {
	private String tid;
	private String from;
	private int fileSize;
	private String message;
	private String fileName;
	private RtmpEventType eventType;
	private InstMessageType instMessageType;

	/**
	 * Fills only message and the two type fields; tid, from and fileName stay null and fileSize
	 * stays 0.
	 */
	public MessageEvent(String message, int evenType, int instMessageType) {
		this.message = message;
		this.eventType = RtmpEventType.fromCode(evenType);
		this.instMessageType = InstMessageType.fromCode(instMessageType);
	}

	/**
	 * The file-transfer form leaves message and instMessageType null.
	 */
	public MessageEvent(String tid, String from, String fileName, int fileSize,
			int evenType) {
		this.tid = tid;
		this.from = from;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.eventType = RtmpEventType.fromCode(evenType);
	}

	public MessageEvent(byte[] bytes, int type, int instMessageType) {
		// Decodes the bytes explicitly as UTF-8.
		this.message = new String(bytes, Charset.forName("UTF-8"));
		this.eventType = RtmpEventType.fromCode(type);
		this.instMessageType = InstMessageType.fromCode(instMessageType);
	}

	public String getMessage() {
		return this.message;
	}

	/**
	 * Leaves instMessageType null along with the file fields.
	 */
	public MessageEvent(String message, int evenType) {
		this.message = message;
		this.eventType = RtmpEventType.fromCode(evenType);
	}

	public MessageEvent(byte[] bytes, int evenType) {
		// Decodes with the platform default charset, unlike the UTF-8 used by the three-argument
		// byte constructor, and leaves instMessageType null.
		this.message = new String(bytes);
		this.eventType = RtmpEventType.fromCode(evenType);
	}

	public int getFileSize() {
		return fileSize;
	}

	public String getFrom() {
		return from;
	}

	public String getTid() {
		return tid;
	}

	public String getFileName() {
		return fileName;
	}

	public RtmpEventType getEventType() {
		return eventType;
	}

	public InstMessageType getInstMessageType() {
		return instMessageType;
	}
}
