/*
 * Navigation contract for opening screens by class, class name or call context and for keeping a
 * short history of shown screen names; it also extends ServiceState.
 */
package com.zalrebex.vauxtalk.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.core.service.ServiceState;

public interface FragmentNavigator extends ServiceState {
	
	public boolean showFragment(Class<?> fragment);
	public boolean showFragment(Class<?> fragment,Intent intent,Activity activity);
	public boolean showFragment(Class<?> fragment,Intent intent,Activity activity,Boolean b);
	public boolean showFragment(Class<?> fragment,Bundle bundle);
	public boolean showFragmentByName(String className);
	public boolean showCallScreen(Bundle bundle);
	public boolean showDefaultCallScreen();
	/**
	 * pushScreen adds a name, popScreen drops the newest, and getScreenAt counts back from the
	 * newest.
	 */
	void pushScreen(String canonicalName);
	void popScreen();
	String getScreenAt(int i);
}
