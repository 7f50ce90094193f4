package com.zalrebex.vauxtalk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.core.signal.AbstractCall;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Filter2;

public class CallReceiver extends WakefulBroadcastReceiver {

    /*
        Every time the state of the phone call changes, the active app call
        is held or hung up while the phone is busy, and resumed once the
        phone is idle again. Without an active app call, a broadcast is sent
        when the phone becomes busy.
     */
    private static final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // the currently active call session, if any
            AvSession avSession = AvSession.findSessionBy(new Filter2<AvSession>() {
                @Override
                public boolean matches(AvSession session) {
                    return session != null && session.isActive();
                }
            });

            if (avSession != null) {

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            if (avSession.isLocallyHeld()) {
                                avSession.resumeCall2();
                            }
                            break;
                        }
                        // the phone is not idle after all: handle it like a busy line
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:

                        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
                                || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                            if (avSession.getState() == AbstractCall.CallState.IN_CALL) {

                                if (!avSession.isLocallyHeld()) {
                                    avSession.holdCall2();
                                }
                            } else {
                                avSession.hangUp();
                            }
                        }

                        break;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
                        || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                ZangiMainApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.CALL_RECIVER"));
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private Context mContext;
    private Intent mIntent;
    private static TelephonyManager telephonyManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;

        telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
