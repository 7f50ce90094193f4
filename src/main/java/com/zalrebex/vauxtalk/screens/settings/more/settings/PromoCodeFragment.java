/*
 * Sends a promo code to the server through CodeEntryFragment.send, which runs chargeCard off the
 * main thread and hands its result to done. There are three outcomes: no answer, an accepted code,
 * and anything else, which counts as an invalid code.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.content.Intent;
import android.view.View;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.settings.CodeEntryFragment;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.IOException;

/**
 * Promo code, opened from the buy-credit screen: the server charges the code to the account;
 * on success the balance shown elsewhere is asked to refresh.
 */
public class PromoCodeFragment extends CodeEntryFragment {
    private static final String TAG = PromoCodeFragment.class.getCanonicalName();

    public PromoCodeFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    protected void bind() {
        infoView.setText(R.string.promo_code_info);
        inputView.setHint(R.string.promo_code_text);
        button.setText(R.string.promo_code_apply);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces around the code are dropped, and an empty code is ignored without a
                // message.
                final String code = inputView.getText().toString().trim();
                if (code.length() == 0) {
                    return;
                }
                send(new Request<ServiceResult<Boolean>>() {
                    public ServiceResult<Boolean> run() throws IOException {
                        return ZangiHttpService.getInstance().chargeCard(code, true);
                    }

                    public void done(ServiceResult<Boolean> result) {
                        // Null means the request threw an IOException, so a connection error is
                        // shown and the typed code is kept.
                        if (result == null) {
                            showToast(R.string.not_connected_server_error);
                        } else if (result.isOk() && Boolean.TRUE.equals(result.getBody())) {
                            inputView.setText("");
                            showToast(R.string.promo_code_added);
                            // The broadcast asks for a fresh balance; nothing here waits for it.
                            getActivity().sendBroadcast(new Intent("com.zalrebex.vauxtalk.GET_BALANCE_REQUEST"));
                        } else {
                            showToast(R.string.promo_code_invalid);
                        }
                    }
                });
            }
        });
    }
}
