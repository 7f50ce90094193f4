package com.zalrebex.vauxtalk.screens.phone;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.action.CallSignal;
import com.zalrebex.vauxtalk.listeners.ResultListener;
import com.zalrebex.vauxtalk.screens.BaseCallScreen;
import com.zalrebex.vauxtalk.screens.phone.callback.OpenChatListener;
import com.zalrebex.vauxtalk.screens.phone.callback.UiEventListener;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

/**
 * Incoming call: the caller's name, number and avatar over the swipe control. Accept answers the
 * call, decline rejects it, message rejects it and opens the chat with the caller. On CONNECTED the
 * activity swaps in the in-call screen itself.
 */
public class IncomingCallScreen extends BaseCallScreen implements UiEventListener, ResultListener {
    private static final String TAG = IncomingCallScreen.class.getCanonicalName();
    /**
     * Set once the user has answered or declined; a new INCOMING resets it, so one swipe acts once.
     */
    private static boolean incomingActive;
    private View rootView;
    private SwipeAnswerController swipeController;

    public IncomingCallScreen() {
        setJid(TAG);
        setCurrentScreen(ScreenType.INCOMING_CALL);
    }

    public static void setIncomingActive(boolean active) {
        incomingActive = active;
    }

    /**
     * Shows the caller of the current session; a non-empty imagePath replaces the avatar.
     */
    public void showCallInfo(String imagePath) {
        AvSession session = getCurrentSession();
        if (session == null || rootView == null) {
            return;
        }
        String number = session.getRemoteId();
        ZangiContact contact = getContactService().getContactByNumber(number);
        TextView numberView = (TextView) rootView.findViewById(R.id.dial_display_number);
        ImageView avatar = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        numberView.setText(AppUtils.formatPhoneNumber(number));
        boolean showsNumber = bindContactView(contact, avatar, (ImageView) rootView.findViewById(R.id.calling_screen_bg),
                rootView.findViewById(R.id.bg_layer_view), (TextView) rootView.findViewById(R.id.dial_display_name),
                PhoneNumberUtils.getNumberDigits(number, getZipCode()), R.drawable.default_contact_avatar);
        // The number line repeats nothing when the name line already shows the number.
        numberView.setVisibility(showsNumber ? View.GONE : View.VISIBLE);
        if (imagePath != null && imagePath.length() > 0) {
            avatar.setImageBitmap(makeCircularBitmap(BitmapFactory.decodeFile(imagePath)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_incoming_call, container, false);
        swipeController = new SwipeAnswerController(rootView, this);
        showCallInfo("");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        swipeController.start();
    }

    @Override
    public void onResult(CallSignal signal) {
        AvSession session = getCurrentSession();
        Logger.d(TAG, "Incoming call " + signal + " session=" + session);
        // The knob back at its rest point (CONTAINER) chooses nothing.
        if (incomingActive || session == null
                || (signal != CallSignal.ACCEPT && signal != CallSignal.DECLINE && signal != CallSignal.MESSAGE)) {
            return;
        }
        incomingActive = true;
        getVauxApp().getCallAudio().stopRinging();
        if (signal == CallSignal.ACCEPT) {
            session.requestCall();
        } else {
            if (signal == CallSignal.MESSAGE) {
                // The call screen closes after the reject; the chat opens over what was below it.
                ((OpenChatListener) getActivity()).setOpenChat(true);
                startConversation(session.getRemoteId(), session.getDisplayName(), null, false);
            }
            hangUpCall();
        }
    }

    @Override
    public void handleUiEvent(ZangiUIEventArgs args) {
        switch (args.getType()) {
            case TERMWAIT:
            case TERMINATED:
                TextView info = rootView == null ? null : (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
                if (info != null) {
                    info.setText(R.string.call_end);
                }
                break;
            default:
                break;
        }
    }
}
