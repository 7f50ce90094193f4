/*
 * Shows the screen for a failed outgoing call, with the callee's contact details and buttons to
 * hang up, retry, call out and open a chat. setSession must be called before onCreateView, which
 * reads the callee from the session without a null check. setEventListener supplies an error type
 * that only affects call-out sessions. handleUiEvent then switches the layout between a no-answer
 * state and an unavailable state as timeout or unavailable events arrive. Calls started from here
 * run on a background thread, and if no session comes back the buttons are re-enabled on the UI
 * thread.
 */
package com.zalrebex.vauxtalk.screens.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.phone.callback.UiEventListener;
import com.zalrebex.zangi.core.events.CallErrorType;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

public class UnavailableCallFragment extends ZangiBaseFragment implements UiEventListener {

	private static final String logTag = UnavailableCallFragment.class.getCanonicalName();
	private TextView displayName;
	private TextView displayNumber;
	private ImageView hangupButton;
	private ImageView retryButton;
    private ImageView unavailableButton;
    private LinearLayout retryLayout;
    private LinearLayout unavailableLayout;
	private TextView infoText;
	private ImageView avatarView;
	private Drawable defaultAvatar;
	private CallErrorType eventListener;
	/**
	 * The failed session set through setSession. onCreateView and the click handlers use it
	 * without null checks.
	 */
	private ZangiAVSessionUI session;
	private View rootView;
	private ImageView backgroundImage;
	private ImageView chatImage;
	private View keypadLayout;	
	/**
	 * Fixed at construction from AppConstants; it decides whether the call-out row and its button
	 * are shown.
	 */
	private boolean callOutEnabled;

	public UnavailableCallFragment() {
		setJid(logTag);
		setCurrentScreen(ScreenType.SCREEN_BUSY);
		callOutEnabled = AppConstants.UNAVAILABLE_CALL_OUT;
	}
	
	/**
	 * Call-out retry: flags CALL_OUT_ACTION, then dials the callee with an empty display name on a
	 * background thread.
	 */
	private void retryCall() {	
		setFavoritesOnly(false);
		Logger.d(logTag, "!!!!!Call out to" + session.getCallee());
		getAccountManager().putBoolean("CALL_OUT_ACTION", true);
		startVoipCall(session.getCallee(), "");
		
	}	
	
	/**
	 * With no session, the screen finishes. When not registered, a toast is shown and the given
	 * button is re-enabled at once. Otherwise the button stays disabled until startVoipCall
	 * reports a failure.
	 */
	private void resetRetryButton(final ImageView rb) {
		if(session == null) {
			finishCallIfNoSessions();
		} else if(!getSignalState().isRegistered()){
			showToast(R.string.not_connected);
			rb.setEnabled(true);
		}
	}
	
	private void startVoipCall(final String number, final String displayName) {
        // startCall runs off the main thread; any view change after it is posted back to the UI
        // thread.
        Thread runIt = new Thread("VoipCallThread") {
			@Override
			public void run() {
                AvSession session = startCall(displayName, PhoneNumberUtils.getNumberDigits(number, loadFavoriteContacts()), true);
                // On success, the session key is stored in the activity arguments under
                // AV_SESSION_ID.
                if( session != null ){
					Logger.d(logTag, "makeVoipCall Put Serializable Session Id = "+ session.getSessionKey()  + " getActivityArgs()= "+ getActivityArgs2().toString() );
					getActivityArgs2().putString("com.zalrebex.vauxtalk.AV_SESSION_ID", session.getSessionKey());
				} else {
					// getActivity returns null once the fragment is detached; in that case the
					// buttons are left as they are.
					Activity activity = getActivity();
					if (activity != null) activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							retryButton.setEnabled(true);
                            unavailableButton.setEnabled(true);
						}});
				}
			}
		};
		runIt.start();
	}
	
	/**
	 * out_ is the session's call-out flag. When it is set, the keypad and the retry row are hidden
	 * and only the message remains.
	 */
	private void showNoAnswerState(boolean out_) {
        unavailableLayout.setVisibility(View.GONE);
        unavailableButton.setEnabled(false);
		retryButton.setEnabled(true);

		if (out_) {
        infoText.setText(R.string.user_unavailable_text_call_out);
		keypadLayout.setVisibility(View.GONE); 
		retryLayout.setVisibility(View.GONE);
		} else {
		retryLayout.setVisibility(View.VISIBLE);
		infoText.setText(R.string.user_no_answer);
		}
	}
	
	/**
	 * For a call-out session only the message is shown. Otherwise the call-out row and its text
	 * depend on callOutEnabled.
	 */
	private void showUnavailableState(boolean out_) {
        retryLayout.setVisibility(View.GONE);
		retryButton.setEnabled(false);

		if (out_) {
        infoText.setText(R.string.user_unavailable_text_call_out);
		keypadLayout.setVisibility(View.GONE);
		unavailableLayout.setVisibility(View.GONE);
        } else {
		infoText.setText(callOutEnabled ? R.string.user_unavvailable_text : R.string.user_unavvailable_text_no_call_out);

            if (callOutEnabled) {
                unavailableLayout.setVisibility(View.VISIBLE);
                unavailableButton.setEnabled(true);
            } else {
                unavailableLayout.setVisibility(View.GONE);
                unavailableButton.setEnabled(false);
            }
		}		
	}

	@Override
	public void handleUiEvent(ZangiUIEventArgs arguments) {
		// Uses the session carried by the event, not the stored field, to choose the call-out
		// layout.
		ZangiAVSessionUI sessionUI = arguments.getSession();

		switch (arguments.getType()) {
		case REQUEST_TIME_OUT:
			Logger.d(logTag, "!!!!!REQUEST_TIME_OUT");
			Logger.d(logTag, "PING-PONG processUIEvent REQUEST_TIME_OUT");
			// A timeout is shown as no answer and UNAVAILABLE as an unreachable callee. Every
			// other event type leaves the screen unchanged.
			showNoAnswerState(sessionUI.isCallOut());
			break;
		case UNAVAILABLE:
			Logger.d(logTag, "!!!!!UNAVAILABLE");
			Logger.d(logTag, "PING-PONG processUIEvent UNAVAILABLE");
			showUnavailableState(sessionUI.isCallOut());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the error type that onCreateView reads once for call-out sessions, so it must be
	 * called before the view is created.
	 */
	public void setEventListener(CallErrorType eventListener) {
		this.eventListener = eventListener;
	}

	public void setSession(ZangiAVSessionUI session) {
		this.session =  session;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@SuppressLint("WrongViewCast")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Logger.d(logTag, "!!!!!onCreateView");
		rootView = inflater.inflate(R.layout.screen_unavailable, container, false);
		
		displayName = (TextView) rootView.findViewById(R.id.dial_display_name);
		displayNumber = (TextView) rootView.findViewById(R.id.dial_display_number);
		
		avatarView = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
		defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
		
		infoText = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
				
		backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
		chatImage = (ImageView) rootView.findViewById(R.id.chat_image_view);
		keypadLayout = rootView.findViewById(R.id.chat_keypad_layout_id);


		// The callee drives the shown number, the contact lookup and the avatar binding.
		String number = session.getCallee();
		String countryCode = loadFavoriteContacts();
        ZangiContact contact = getSignalManager().getContactByNumber(number);
        displayNumber.setText(number);
        // bindContactView fills the avatar, background and name, and returns true when no contact
        // was found; in that case the separate number line is hidden.
        boolean thereIsNoContact = bindContactView(contact, avatarView, backgroundImage, rootView.findViewById(R.id.bg_layer_view),
				displayName, PhoneNumberUtils.getNumberDigits(number, countryCode),
				R.drawable.default_contact_avatar);

        if(thereIsNoContact){
            displayNumber.setVisibility(View.GONE);
        } else {
            displayNumber.setVisibility(View.VISIBLE);
        }



		hangupButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
		retryLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
		retryButton = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);
		unavailableButton = (ImageView) rootView.findViewById(R.id.unavailable_keypad_button_image);
		unavailableLayout = (LinearLayout) rootView.findViewById(R.id.unavailable_keypad_button);
		
		hangupButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Disabled first, so repeated taps do nothing while the screen finishes.
				hangupButton.setEnabled(false);
				finishCallIfNoSessions();
			}
		});
		
		// CALL_OUT_ACTION is cleared first. A call-out session retries through retryCall, which
		// sets it again. Otherwise a plain call by number is started, and the button is enabled
		// again only if that number was rejected.
		retryButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				retryButton.setEnabled(false);
				// When not registered, a toast appears and the button is re-enabled, yet the retry
				// below still runs.
				resetRetryButton(retryButton);
                Logger.d(logTag, "!!!!!Make retry to" + session.getCallee());
                getAccountManager().putBoolean("CALL_OUT_ACTION", false);
                if (session.isCallOut()) {
                    retryCall();
                } else {
					boolean isValid = startCallByNumber(session.getCallee());
					if (!isValid) {
						retryButton.setEnabled(true);
					}
				}
            }
		});

        // When call-out is disabled, the row is removed and no click listener is attached to its
        // button.
        if (callOutEnabled) {
            unavailableButton.setVisibility(View.VISIBLE);
            unavailableLayout.setVisibility(View.VISIBLE);
            unavailableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Stays disabled until the attempt fails, unless resetRetryButton finishes the
                    // screen or re-enables it first.
                    unavailableButton.setEnabled(false);
                    resetRetryButton(unavailableButton);
					retryCall();
                }
            });
        } else {
            unavailableLayout.setVisibility(View.GONE);
            unavailableButton.setVisibility(View.GONE);
		}

		// ImageView.setAlpha takes values from 0 to 255, so 250 is nearly opaque.
		chatImage.setAlpha(250);
		chatImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Opens a chat with the callee under the session's contact name, then closes this
                // call screen.
                startConversation(session.getCallee(), session.getContactName(), null, false);
				finishCallIfNoSessions();
			}
		});

		// A call-out session shows information only. The NOT_FOUND error type switches the text
		// to the number-not-exist message.
		if (session.isCallOut()) {
			int infoTextResource = R.string.user_unavailable_text_call_out;
			if (eventListener == CallErrorType.NOT_FOUND) {
				infoTextResource = R.string.number_not_exist;
			}
			infoText.setText(infoTextResource);
			keypadLayout.setVisibility(View.GONE);
            unavailableLayout.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
		}
		return rootView;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}

}
