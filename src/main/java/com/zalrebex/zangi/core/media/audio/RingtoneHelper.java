/*
 * Maps SCO audio state broadcasts to connect and disconnect callbacks on every listener. Unlike
 * the headset watcher, it does not compare against the previous state.
 */
package com.zalrebex.zangi.core.media.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Watches the Bluetooth SCO audio link and tells its listeners when it connects or drops.
 */
public class RingtoneHelper extends AudioDeviceWatcher {

    public RingtoneHelper(Context context) {
        super(context, AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    }

    @Override
    protected void onBroadcast(Intent intent) {
        // A missing extra reads as SCO_AUDIO_STATE_ERROR. That value, and any other state such as
        // connecting, matches neither branch, so no listener is told.
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
        for (AudioEventListener l : listeners) {
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                l.onScoAudioConnected();
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                l.onScoAudioDisconnected();
            }
        }
    }
}
