/*
 * Call screen fragment that shows the callee of the session passed to setSession, with contact
 * name, avatar and background bound through bindContactView and the formatted number as a
 * fallback. setSession must be called before the view is created, because onCreateView reads the
 * callee straight from the session. Hang-up ends the call through finishCallIfNoSessions, and
 * retry dials the same callee again. UI events arriving through handleUiEvent switch the retry
 * button and status text between incoming and outgoing layouts, so they need the views that
 * onCreateView creates.
 */
package com.zalrebex.vauxtalk.screens.phone;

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
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

/**
 * Call screen showing the other party with hang-up and retry controls.
 */

public class AnsweringFragment extends ZangiBaseFragment implements UiEventListener {
    private static final String TAG = AnsweringFragment.class.getCanonicalName();

    private TextView displayName;
    private TextView displayNumber;
    private ImageView avatar;
    private Drawable defaultAvatar;
    private ImageView backgroundImage;

    private TextView statusText;
    private ImageView hangUpButton;
    private LinearLayout retryKeypadButton;
    private ImageView retryKeypadImage;

    private View rootView;

    private ZangiAVSessionUI session;

    /**
     * The fragment registers under its class name as jid and marks itself as the busy screen when
     * constructed, before any view exists.
     */
    public AnsweringFragment(){
        super.setJid(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
    }

    @Override
    public void handleUiEvent(ZangiUIEventArgs event) {

        // Event types other than the two close-answering cases are ignored.
        switch (event.getType()){
            case CLOSE_ANSWERING_INCOMING:
            {
                // An incoming call hides the retry control entirely and hides the status text
                // while keeping its space in the layout.
                retryKeypadButton.setVisibility(View.GONE);
                statusText.setVisibility(View.INVISIBLE);
                break;
            }
            case CLOSE_ANSWERING_OUTGOING:
            {
                statusText.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public void setSession(ZangiAVSessionUI session){
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_answering_fragment, container, false);

        displayName = (TextView) rootView.findViewById(R.id.dial_display_name);
        displayNumber = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatar = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);

        // The contact lookup and the digits passed to bindContactView are both derived from the
        // session's callee number.
        String friendNumber = session.getCallee();
        String savedNumber = loadFavoriteContacts();
        ZangiContact contact = getSignalManager().getContactByNumber(friendNumber);

        displayNumber.setText(AppUtils.formatPhoneNumber(friendNumber));

        // bindContactView returns whether an avatar was found, and that result decides whether the
        // plain number stays visible.
        boolean avatarFound = bindContactView(contact,
                avatar,
                backgroundImage,
                rootView.findViewById(R.id.bg_layer_view),
                displayName,
                PhoneNumberUtils.getNumberDigits(friendNumber, savedNumber),
                R.drawable.default_contact_avatar);

        // When the contact has an avatar the formatted number is hidden; without one the number
        // stays visible as the identifying text.
        if(avatarFound){
            displayNumber.setVisibility(View.GONE);
        }else{
            displayNumber.setVisibility(View.VISIBLE);
        }

        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        statusText = (TextView) rootView.findViewById(R.id.view_call_trying_imageButton_text);
        retryKeypadButton = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        retryKeypadImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);

        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before ending the call so repeated taps do nothing;
                // nothing in this fragment enables it again.
                hangUpButton.setEnabled(false);

                finishCallIfNoSessions();
            }
        });

        retryKeypadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry image is disabled while the call is being placed and re-enabled only
                // when startCallByNumber reports failure, so a started call leaves it disabled.
                retryKeypadImage.setEnabled(false);
                // The CALL_OUT_ACTION flag is cleared in the account manager before redialling.
                getAccountManager().putBoolean("CALL_OUT_ACTION", false);
                boolean callStarted = startCallByNumber(session.getCallee());

                if(!callStarted){
                    retryKeypadImage.setEnabled(true);
                }
            }
        });

        return rootView;
    }

}
