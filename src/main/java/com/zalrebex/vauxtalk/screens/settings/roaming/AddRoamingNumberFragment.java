/*
 * Collects a country code and a phone number, checks both locally, and sends them as one
 * ZangiRoamingNumber with editRoamingNumber through CodeEntryFragment.send. On a successful answer
 * the screen closes; on a failure it stays open with the inputs kept, so the user can retry.
 */
package com.zalrebex.vauxtalk.screens.settings.roaming;

import android.text.InputType;
import android.view.View;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.settings.CodeEntryFragment;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * Adds (or replaces) the roaming number of a country: the country's ISO code and the number;
 * closes once the server saved it.
 */
public class AddRoamingNumberFragment extends CodeEntryFragment {
    private static final String TAG = AddRoamingNumberFragment.class.getCanonicalName();

    public AddRoamingNumberFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    protected void bind() {
        infoView.setText(R.string.add_new_number_roaming);
        secondInputView.setVisibility(View.VISIBLE);
        secondInputView.setHint(R.string.roaming_country_hint);
        inputView.setHint(R.string.phone_number_hint);
        inputView.setInputType(InputType.TYPE_CLASS_PHONE);
        button.setText(R.string.save_text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.US makes the upper-casing independent of the device language, so " am"
                // becomes "AM" on every device.
                String country = secondInputView.getText().toString().trim().toUpperCase(Locale.US);
                String number = PhoneNumberUtils.getNumberDigits(inputView.getText().toString(), getZipCode());
                // The country must be exactly two characters after trimming, and getNumberDigits
                // must return a number; either failure shows the same invalid-number message and
                // nothing is sent.
                if (country.length() != 2 || number == null) {
                    showToast(R.string.invalid_number);
                    return;
                }
                // The object is built once on the main thread and captured by the request, so the
                // background call sees the values checked here.
                final ZangiRoamingNumber roamingNumber = new ZangiRoamingNumber();
                roamingNumber.setCountry(country);
                roamingNumber.setNumber(number);
                send(new Request<ServiceResult<String>>() {
                    public ServiceResult<String> run() throws IOException {
                        return ZangiHttpService.getInstance().editRoamingNumber(roamingNumber, true);
                    }

                    public void done(ServiceResult<String> result) {
                        // A null result, which comes from an IOException, and a refused one both
                        // show a server error.
                        if (result != null && result.isOk()) {
                            showToast(R.string.roaming_number_added);
                            goBack();
                        } else {
                            showToast(R.string.not_connected_server_error);
                        }
                    }
                });
            }
        });
    }
}
