package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

/**
 * Session text and language for a conversation. The visible flag starts true until it is set
 * otherwise.
 */
@SuppressWarnings("serial")
public class SmsSession implements Serializable {
	String text;
	String language;
	boolean visible = true;
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public boolean isVisible() {
		return visible;
	}
	public String getLanguage() {
		return language;
	}
}
