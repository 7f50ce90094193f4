/*
 * States a media plugin reports, each step with a success and a failure value.
 */
package com.zalrebex.zangi.core.events;

public enum MediaPluginEventState {
	PREPARED_OK, PREPARED_NOK, STARTED_OK, STARTED_NOK, PAUSED_OK, PAUSED_NOK, STOPPED_OK, STOPPED_NOK
}
