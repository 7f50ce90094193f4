/*
 * Actions offered on a contact, as plain enum constants.
 */
package com.zalrebex.vauxtalk.action;

public enum ContactAction {

	FREE_CALL, FREE_VIDEO_CALL, MESSAGE, CALL_OUT, CALL_BACK, ADD_TO_FAVORITE, CHAT_BACKGROUND, INVITE;

}
