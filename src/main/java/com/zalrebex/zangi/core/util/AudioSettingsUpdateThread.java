/*
 * Fetches audio processing settings from the server on its own thread, passing the timestamp of
 * the stored settings. On success it saves them and applies them to the wrapper. When the fetch
 * fails and nothing was ever stored, it saves the device defaults instead, so later loads find a
 * stored value.
 */
package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

public class AudioSettingsUpdateThread extends Thread {
    static final String TAG = AudioSettingsUpdateThread.class.getCanonicalName();

    public AudioSettingsUpdateThread() {
        super("AudioSettingsUpdateThread");
    }

    public void run() {
        ServiceResult result;
        AudioProcessSettings settings = null;
        AudioProcessSettings nh = null;
        // Sent as the timestamp when no settings are stored; otherwise it is replaced by the
        // stored settings' updateTs.
        long tst = 116;

        String audioS = ServiceEngine.getInstance().getConfigService().getString("AUDIO_SETTINGScom.beint.zangi.core.c.b", null);
        if (audioS != null) {
            nh = AudioProcessSettings.deserialize(audioS);
            tst = nh.updateTs;
        }

        try {
            result = ZangiHttpService.getInstance().getAudioSettings(tst);
            if (result != null && result.isOk()) {
                settings = (AudioProcessSettings)result.getBody();
            }

        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage(), e);
        }

        if (settings != null) {
            ServiceEngine.getInstance().getConfigService().setString("AUDIO_SETTINGScom.beint.zangi.core.c.b", AudioProcessSettings.serialize(settings), true);
            ZangiWrapper.updateAudioSettings(settings);
        } else if (settings == null && nh == null) {
            ServiceEngine.getInstance().getConfigService().setString("AUDIO_SETTINGScom.beint.zangi.core.c.b", AudioProcessSettings.serialize(AudioSettingsDefaults.createDefaultSettings()), true);
        }
    }
}
