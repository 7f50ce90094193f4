package com.zalrebex.vauxtalk.screens;

import android.os.Bundle;
import android.view.View;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The prompt shown after a long call: rate the app first, then share it, then invite friends. The
 * stored step picks the prompt; each answer stores the next step and the time, which
 * CallingFragmentActivity reads to decide when to prompt again.
 */
public class RateShareInviteActivity extends AbstractZangiActivity implements SaveStateListener {
    private static final String TAG = RateShareInviteActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        findViewById(R.id.layout_top).setVisibility(View.GONE);
        int step = Integer.valueOf(getStorageService().getSetting(AppConstants.rateShareCountKey, "0"));
        ZangiBaseFragment prompt;
        // A fresh prompt also replaces one restored after recreation, whose listener is gone.
        if (step == 0) {
            RateFragment rate = new RateFragment();
            rate.setListener(this);
            prompt = rate;
        } else if (step == 1) {
            ShareFragment share = new ShareFragment();
            share.setListener(this);
            prompt = share;
        } else {
            InviteFragment invite = new InviteFragment();
            invite.setListener(this);
            prompt = invite;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, prompt).commit();
    }

    /**
     * type is the step to show next time (unchanged when skipped), millis the time of the answer.
     */
    @Override
    public void saveState(int type, long millis, boolean skipAction) {
        Logger.d(TAG, "saveState type=" + type + " skip=" + skipAction);
        getStorageService().putString(AppConstants.rateShareCountKey, String.valueOf(type));
        getStorageService().putString(AppConstants.rateShareInviteLastTimeKey, String.valueOf(millis));
    }
}
