/*
 * Callback interface that delivers one CallSignal result through onResult.
 */
package com.zalrebex.vauxtalk.listeners;

import com.zalrebex.vauxtalk.action.CallSignal;

public interface ResultListener {

        void onResult(CallSignal userRecord);
}
