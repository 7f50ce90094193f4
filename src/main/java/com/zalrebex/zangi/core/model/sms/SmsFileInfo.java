/*
 * Groups a local file and its name, a message-file reference, an integer id and a remote path with
 * two flags, cancelled and ready. Every member is a plain accessor with no checks or logic of its
 * own.
 */
package com.zalrebex.zangi.core.model.sms;

import java.io.File;

@SuppressWarnings("serial")
public class SmsFileInfo {
	private int fileId;
	private File file;
	private ZangiMessageFile messageFile;
	private String fileName;
	/**
	 * Starts false, and only setCancelled changes it; nothing in this class reacts to it.
	 */
	private boolean cancelled = false;
	private String remotePath;
	private boolean ready;
	public int getFileId() {
		return fileId;
	}
	public void setFileId(int fileId) {
		this.fileId = fileId;
	}
	public File getFile() {
		return file;
	}
	public void setMessageFile(ZangiMessageFile messageFile) {
		this.messageFile = messageFile;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public ZangiMessageFile getMessageFile() {
		return messageFile;
	}
	public String getFileName() {
		return fileName;
	}
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
	public String getRemotePath() {
		return remotePath;
	}
	public boolean isReady() {
		return ready;
	}
	public void setReady(boolean ready) {
		this.ready = ready;
	}

}
