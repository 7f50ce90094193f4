/*
 * Sends the network's call forwarding codes to the phone's dialer. The first button turns the
 * typed number into digits and dials "**21*+digits#" to forward every call there; the second dials
 * "##21#" to stop. Both buttons go through dial, which only fills the dialer, so the user still
 * places the call.
 */
package com.zalrebex.vauxtalk.screens.settings.callforwarding;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.settings.CodeEntryFragment;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

/**
 * Call forwarding of the phone's own line: hands the network's forwarding codes to the dialer,
 * "**21*number#" to forward every call to the number typed, "##21#" to stop.
 */
public class CallForwardingFragment extends CodeEntryFragment {
    private static final String TAG = CallForwardingFragment.class.getCanonicalName();

    public CallForwardingFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    protected void bind() {
        infoView.setText(R.string.call_forwarding_info);
        inputView.setHint(R.string.phone_number_hint);
        inputView.setInputType(InputType.TYPE_CLASS_PHONE);
        button.setText(R.string.call_forwarding_enable);
        secondButton.setText(R.string.call_forwarding_disable);
        secondButton.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getNumberDigits gets the typed text and the user's zip code; a null result means
                // the input can't be used, so nothing is dialed.
                String number = PhoneNumberUtils.getNumberDigits(inputView.getText().toString(), getZipCode());
                if (number == null) {
                    showToast(R.string.invalid_number);
                    return;
                }
                dial("**21*+" + number + "#");
            }
        });
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dial("##21#");
            }
        });
    }

    private void dial(String code) {
        // Uri.encode is needed because a raw "#" would start the URI fragment and cut off the end
        // of the code; ACTION_DIAL only shows the code in the dialer.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(code)));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "no dialer " + e.getMessage());
        }
    }
}
