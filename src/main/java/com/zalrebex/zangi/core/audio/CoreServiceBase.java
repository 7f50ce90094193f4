package com.zalrebex.zangi.core.audio;

import android.content.Context;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.service.AudioService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.ServiceState;
import com.zalrebex.zangi.core.service.SessionService;
import com.zalrebex.zangi.core.service.StorageService;

/**
 * Base for these services. Subclasses set context themselves. Each getter returns a ServiceEngine
 * singleton service whose accessor name differs from the getter, e.g. getChatService returns
 * getContactService().
 */
public abstract class CoreServiceBase implements ServiceState {
	protected Context context;
	protected ConfigurationService getNetworkEngine() {
		return ServiceEngine.getInstance().getConfigService();
	}
	protected StorageService getPresenceService() {
		return ServiceEngine.getInstance().getChatService();
	}
	protected ContactService getChatService() {
		return ServiceEngine.getInstance().getContactService();
	}
	protected AudioService getMediaService() {
		return ServiceEngine.getInstance().getAudioService();
	}
	protected SessionService getProfileService() {
		return ServiceEngine.getInstance().getMediaService();
	}
}
