/*
 * Show and hide requests for the connecting toast, carried by ZangiToastEventArgs.
 */
package com.zalrebex.zangi.core.events;

public enum ToastEventType {
	OPEN_CONNECTING_TOAST, CLOSE_CONNECTING_TOAST
}
