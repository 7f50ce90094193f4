/*
 * Lets the user enter a referral code, sends it to the server with addReseller, and shows the code
 * kept in config under AppConstants.REFERRAL_CODE. showCode runs when the views are bound and
 * again after each accepted code, so the screen follows the stored value.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.view.View;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.settings.CodeEntryFragment;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;

import java.io.IOException;

/**
 * Referral code: the reseller the user was referred by. The code is sent to the server and kept
 * once it accepted it; unless AppConstants.CAN_DELETE_REFERRAL, a kept code can't be changed.
 */
public class ReferralFragment extends CodeEntryFragment {
    private static final String TAG = ReferralFragment.class.getCanonicalName();

    public ReferralFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    protected void bind() {
        inputView.setHint(R.string.referral_code_hint);
        button.setText(R.string.save_text);
        showCode();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = inputView.getText().toString().trim();
                // An empty or all-space code is ignored; when offline, the user gets a message and
                // nothing is sent.
                if (code.length() == 0) {
                    return;
                }
                if (!isNetworkConnected()) {
                    showToast(R.string.settings_referral_nointernet_alert_text);
                    return;
                }
                send(new Request<ServiceResult<String>>() {
                    public ServiceResult<String> run() throws IOException {
                        return ZangiHttpService.getInstance().addReseller(code, true);
                    }

                    public void done(ServiceResult<String> result) {
                        if (result != null && result.isOk()) {
                            // The code is stored only after the server accepted it; a failure or
                            // missing answer leaves the old code and the typed text in place.
                            getConfigService().putString(AppConstants.REFERRAL_CODE, code, true);
                            inputView.setText("");
                            showToast(R.string.referral_code_added);
                            showCode();
                        } else {
                            showToast(R.string.not_connected_server_error);
                        }
                    }
                });
            }
        });
    }

    private void showCode() {
        String code = getConfigService().getString(AppConstants.REFERRAL_CODE, "");
        // With no stored code, the info line shows the "none" text instead of staying empty.
        infoView.setText(code.length() > 0 ? code : getString(R.string.settings_referral_menu_none));
        // The input and button stay only while no code is stored or
        // AppConstants.CAN_DELETE_REFERRAL is set. For example, after "R42" is accepted with the
        // flag off, both are hidden and the screen only shows R42.
        boolean editable = code.length() == 0 || AppConstants.CAN_DELETE_REFERRAL;
        inputView.setVisibility(editable ? View.VISIBLE : View.GONE);
        button.setVisibility(editable ? View.VISIBLE : View.GONE);
    }
}
