package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

/**
 * The settings of one chat: its background and jid, and whether its notifications are on
 * (true until it is set otherwise).
 */
@SuppressWarnings("serial")
public class SmsSession implements Serializable {
	String background;
	String jid;
	boolean notificationEnabled = true;
	
	public String getBackground() {
		return background;
	}
	public void setBackground(String background) {
		this.background = background;
	}
	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}
	public void setJid(String jid) {
		this.jid = jid;
	}
	public boolean isNotificationEnabled() {
		return notificationEnabled;
	}
	public String getJid() {
		return jid;
	}
}
