/*
 * Opens app screens by starting activities from the application context, choosing the host
 * activity from the requested fragment class and passing that class as an extra. The short
 * showFragment overloads and showFragmentByName build a BaseFragmentActivity intent and funnel
 * into the four-argument overload; the three-argument one routes on its own. Each shown screen's
 * canonical name is pushed into a four-slot ring that pushScreen, popScreen and getScreenAt share
 * through screenIndex, and isAvailable resets it.
 */
package com.zalrebex.vauxtalk.voice.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.gallery.GalleryMainActivity;
import com.zalrebex.vauxtalk.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivity;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivitySingle;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.SharedMediaFragmentActivity;
import com.zalrebex.vauxtalk.screens.contacts.ContactInfoScreen;
import com.zalrebex.vauxtalk.screens.single.SingleScreen;
import com.zalrebex.vauxtalk.screens.sms.ConversationFragment;
import com.zalrebex.vauxtalk.screens.sms.FilePickerActivity;
import com.zalrebex.vauxtalk.screens.sms.TakePhotoActivity;
import com.zalrebex.vauxtalk.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.CoreServiceBase;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

public class FragmentNavigatorImpl extends CoreServiceBase implements  FragmentNavigator {

	private static final String tag = FragmentNavigatorImpl.class
			.getCanonicalName();
	/**
	 * Slot of the newest history entry, 0 to 3, or -1 when the history is empty.
	 */
	private int screenIndex = -1;
	// Ring buffer of the most recently shown screen names
	private String[] screenStack = { null, null, null, null };

	/**
	 * Counts back from the newest entry without wrapping: with screenIndex 2, index 0 reads slot 2
	 * and index 1 reads slot 1, so index must not exceed screenIndex. An empty history gives an
	 * empty string.
	 */
	@Override
	public String getScreenAt(int index) {
		if (index > 0) {
			if (screenIndex < 1)
				return "";
			return screenStack[screenIndex - index];
		} else {
			if (screenIndex < 0)
				return "";
			return screenStack[screenIndex - index];
		}

	}

	/**
	 * From slot 0 the step lands on slot 3; a full ring therefore empties after four pops, since
	 * each pop nulls the slot it leaves. Does nothing when the history is already empty.
	 */
	@Override
	public void popScreen() {
		if (screenIndex >= 0) {
			screenStack[screenIndex] = null;
			// Steps back around the ring; an empty previous slot means the history is used up.
			screenIndex = (screenIndex + screenStack.length - 1) % screenStack.length;
			if (screenStack[screenIndex] == null) {
				screenIndex = -1;
			}
		}
	}

	/**
	 * Resets the history to empty with a fresh array.
	 */
	@Override
	public boolean isAvailable() {
		Logger.info(tag, "starting...");
		screenIndex = -1;
		screenStack = new String[] { null, null, null, null };
		return true;
	}

	@Override
	public boolean isEnabled() {
		Logger.info(tag, "stopping...");
		return true;
	}

	/**
	 * NEW_TASK is required when starting from the application context; the call screen is hidden
	 * from recents only while no HomeActivity instance exists. Failures are logged and return
	 * false, and the history is left untouched.
	 */
	@Override
	public boolean showCallScreen(Bundle bundle) {
		Intent intent = new Intent(ZangiApplication.getContext(),CallingFragmentActivity.class);
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (HomeActivity.sInstance == null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			Logger.debug(tag, "!!!!!showCallScreen ");
			ZangiApplication.getContext().startActivity(intent);
			return true;
		} catch (Exception e) {
			Logger.error(tag, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * An intent with no extras makes the four-argument overload skip its extras copy.
	 */
	@Override
	public boolean showFragment(Class<?> fragment) {
		Intent intent = new Intent(ZangiApplication.getContext(), BaseFragmentActivity.class);
		return showFragment(fragment, intent, null,false);
	}

		/**
		 * Routes HomeActivity to itself, ConversationFragment to ConversationActivity and every
		 * other class to BaseFragmentActivity; the passed intent contributes only its extras and
		 * flags, never its target.
		 */
		@Override
		public boolean showFragment(Class<?> fragment, Intent intent, Activity activity) {
			Intent it;
			Context c = ZangiApplication.getContext();
			if(fragment.equals(HomeActivity.class)){
				it = new Intent(c, HomeActivity.class);
			}
			else if(fragment.equals(ConversationFragment.class)){
				it = new Intent(c, ConversationActivity.class);
				// Photo, gallery and file picker screens close only when a conversation was
				// already open, while the gallery browser and shared media screens close
				// regardless.
				if(ConversationActivity.sInstance != null) {
					ConversationActivity.sInstance.finish();
					if(TakePhotoActivity.sInstance != null){
						TakePhotoActivity.sInstance.finish();
					}
					if(ZangiImagesGalleryFragmentActivity.sInstance != null){
						ZangiImagesGalleryFragmentActivity.sInstance.finish();
					}
					if(FilePickerActivity.sInstance != null){
						FilePickerActivity.sInstance.finish();
					}
                    if(GalleryMainActivity.sInstance != null){
                        GalleryMainActivity.sInstance.finish();
                    }
					}
				if(ApplicationGalleryBrowser.sInstance != null){
					ApplicationGalleryBrowser.sInstance.finish();
				}
				if(SharedMediaFragmentActivity.sInstance != null ){
					SharedMediaFragmentActivity.sInstance.finish();
				}
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			}
			else{
				it = new Intent(c, BaseFragmentActivity.class);	
			}
		// Flags of the passed intent are copied only when it also carries extras.
		if (intent.getExtras() != null) {
			it.putExtras(intent.getExtras());
			it.addFlags(intent.getFlags());
		}
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("com.zalrebex.vauxtalk.FragmentName", fragment);
		Logger.debug(tag, "Show fragment!!!!!" + fragment.getCanonicalName());
		ZangiApplication.getContext().startActivity(it);
		// pushScreen ignores a name equal to the newest entry.
		pushScreen(fragment.getCanonicalName());
		return true;
	}
	@Override
	public boolean showFragment(Class<?> fragment, Intent intent, Activity activity,Boolean state) {
		Logger.debug(tag, "!!!!! Showing " + fragment);
		Logger.debug(tag, "Current Screen!!!!!" + getScreenAt(0));
		Intent it;
		Context c = ZangiApplication.getContext();
		if(fragment.equals(HomeActivity.class)){
			it = new Intent(c, HomeActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Without a live HomeActivity, NEW_TASK and CLEAR_TOP are added; otherwise CLEAR_TOP
			// and REORDER_TO_FRONT are added, both on top of SINGLE_TOP.
			if(HomeActivity.sInstance == null) {
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}else {
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			if(BaseFragmentActivity.sInstance != null && HomeActivity.sInstance != null ){
				Logger.debug(tag, "BaseActivity finished!!!!!");
			}
		}
		else if(fragment.equals(ConversationFragment.class)){
			it = new Intent(c, ConversationActivity.class);
			if(ConversationActivity.sInstance != null) {
				ConversationActivity.sInstance.finish();
				if(TakePhotoActivity.sInstance != null){
					TakePhotoActivity.sInstance.finish();
				}
				if(ZangiImagesGalleryFragmentActivity.sInstance != null){
					ZangiImagesGalleryFragmentActivity.sInstance.finish();
				}
				if(FilePickerActivity.sInstance != null){
					FilePickerActivity.sInstance.finish();
				}
                    if(GalleryMainActivity.sInstance != null){
                        GalleryMainActivity.sInstance.finish();
					}
			}
			if(ApplicationGalleryBrowser.sInstance != null){
				ApplicationGalleryBrowser.sInstance.finish();
			}
			if(SharedMediaFragmentActivity.sInstance != null ){
				SharedMediaFragmentActivity.sInstance.finish();
			}
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(CallingFragmentActivity.sInstance != null){
				it.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			}
			// Each conversation opening resets the stored tab position to 0.
			MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 0);
		}
		else if(fragment.equals(ContactInfoScreen.class)||fragment.equals(SingleScreen.class)) {
            // ContactInfoScreen and SingleScreen get a new BaseFragmentActivitySingle after any
            // open one is finished.
            if(BaseFragmentActivitySingle.sInstance != null) {
                BaseFragmentActivitySingle.sInstance.finish();
            }
            it = new Intent(c, BaseFragmentActivitySingle.class);
        }
		else{
			it = new Intent(c, BaseFragmentActivity.class);	
		}
		if (intent.getExtras() != null) {
			it.putExtras(intent.getExtras());
			it.addFlags(intent.getFlags());
			// Bundle.getInt returns 0 for a missing key, so in this branch zangiAction is always
			// set, to 0 when absent.
			it.putExtra(AppConstants.zangiAction,intent.getExtras().getInt(AppConstants.zangiAction));
		}
		it.putExtra("com.zalrebex.vauxtalk.FragmentName", fragment);
		Logger.debug(tag, "Show fragment!!!!!" + fragment.getCanonicalName());
		// NEW_TASK is added on every path, as the application context requires.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ZangiApplication.getContext().startActivity(it);
		pushScreen(fragment.getCanonicalName());
		return true;
	}

	@Override
	public boolean showFragment(Class<?> fragment, Bundle bundle) {
		Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
		intent.putExtras(bundle);
		return showFragment(fragment, intent, null,false);
	}

	/**
	 * An unknown class name is logged and returns false without starting anything.
	 */
	@Override
	public boolean showFragmentByName(String className) {
		boolean result = false;
		try {
			Class<?> cls = Class.forName(className);
			Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
			result = showFragment(cls, intent, null,false);
		} catch (ClassNotFoundException e) {
			Logger.error(tag, e.getMessage());
		}
		return result;
	}

	/**
	 * Advances and wraps: from screenIndex 3 the name lands in slot 0, overwriting the oldest
	 * entry, and from -1 it also lands in slot 0.
	 */
	@Override
	public void pushScreen(String canonicalName) {
		if (!getScreenAt(0).equals(canonicalName)) {
			screenStack[++screenIndex % screenStack.length] = canonicalName;
			screenIndex %= screenStack.length;
		}
	}

	/**
	 * Passes no bundle, so the call screen gets no extras.
	 */
	@Override
	public boolean showDefaultCallScreen() {
		return showCallScreen(null);
	}

}
