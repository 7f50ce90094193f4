/*
 * Internet connectivity outcomes carried by ZangiNetworkChangeEventArgs.
 */
package com.zalrebex.zangi.core.events;

public enum NetworkEventType {
	INTERNET_CONECTED, INTERNET_CONECTION_FAILED
}
