/*
 * Places the app can be sent to, as plain enum constants.
 */
package com.zalrebex.vauxtalk.action;

public enum ScreenTarget {
	
	SHOW_CHAT, SHOW_CONTACT, GO_TO_BACKGROUND, SHOW_HOME_SCREEN;

}
