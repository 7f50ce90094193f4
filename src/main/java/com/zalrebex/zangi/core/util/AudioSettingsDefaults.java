/*
 * Chooses device-specific audio processing settings from Build identifiers, and prefers the saved
 * settings string over those defaults. createDefaultSettings walks an ordered chain of device,
 * model and brand checks, and the first match wins. loadSettings deserializes the value stored
 * under the audio settings key and falls back to the defaults only when nothing is stored, without
 * storing them itself.
 */
package com.zalrebex.zangi.core.util;

import android.os.Build;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;

public class AudioSettingsDefaults {

    public static AudioProcessSettings createDefaultSettings() {
        AudioProcessSettings settings = null;
        // The values are lowercased and then compared with equalsIgnoreCase, so matching ignores
        // case either way.
        String model = Build.MODEL.toLowerCase();
        String device = Build.DEVICE.toLowerCase();
        String brand = Build.BRAND.toLowerCase();

        // Listed devices get the no-argument constructor. The list mixes Build.DEVICE and
        // Build.MODEL comparisons, so each entry matches only against the field it is compared
        // with.
        if (("GT-S7562".equalsIgnoreCase(device))
                || ("SCH-I415".equalsIgnoreCase(device))
                || ("GT-S5300".equalsIgnoreCase(device))
                || ("GT-S6102".equalsIgnoreCase(device))
                || ("GT-I9070".equalsIgnoreCase(device))
                || ("GT-I9100".equalsIgnoreCase(device))
                || ("SCH-I415".equalsIgnoreCase(device))
                || ("SCH-I425".equalsIgnoreCase(device))
                || ("SCH-I535".equalsIgnoreCase(device))
                || ("SPH-D710".equalsIgnoreCase(device))
                || ("GT-I9300".equalsIgnoreCase(device))
                || ("SAMSUNG-SGH-I747".equalsIgnoreCase(device))
                || ("SPH-L710".equalsIgnoreCase(device))
                || ("SPH-D710".equalsIgnoreCase(device))
                || ("SGH-T999".equalsIgnoreCase(device))
                || ("GT-I8190".equalsIgnoreCase(device))
                || ("SAMSUNG-SGH-I337".equalsIgnoreCase(device))
                || ("GT-N7000".equalsIgnoreCase(device))
                || ("GT-N7100".equalsIgnoreCase(device))
                || ("GT-N7105".equalsIgnoreCase(device))
                || ("SGH-T889".equalsIgnoreCase(device))
                || ("GT-P3100".equalsIgnoreCase(device))
                || ("GT-P7500".equalsIgnoreCase(device))
                || ("GT-P7510".equalsIgnoreCase(device))
                || ("GT-I915".equalsIgnoreCase(device))
                || ("C6903".equalsIgnoreCase(model))
                || ("HTC One".equalsIgnoreCase(model))
                || ("MI 4W".equalsIgnoreCase(model))
                || ("huawei p7-l10".equalsIgnoreCase(model))
                || ("sm-g900h".equalsIgnoreCase(model))
                || ("sm-n900".equalsIgnoreCase(model))
                || ("D6633".equalsIgnoreCase(model))
                || ("D6603".equalsIgnoreCase(model))
                || ("D6503".equalsIgnoreCase(model))) {
            settings = new AudioProcessSettings();
        } else if ("kingdom_row".equalsIgnoreCase(device)) {
            settings = new AudioProcessSettings();
        } else if ("hammerhead".equalsIgnoreCase(device)) {
            // Order decides the outcome: a device matching any earlier branch never reaches the
            // LGE brand check or the Q391 check below it.
            settings = new AudioProcessSettings(true, 5, 3);
        } else if ("Nexus 4".equalsIgnoreCase(model)) {
            settings = new AudioProcessSettings(3, 5, 2, 2, 167, 25, 0, 0, 3, 3);
        } else if ("nexus 6".equalsIgnoreCase(model)) {
            settings = new AudioProcessSettings();
        } else if ("6037K".equalsIgnoreCase(model)) {
            settings = new AudioProcessSettings(true, 5, 3);
        } else if ("LGE".equalsIgnoreCase(brand)) {
            settings = new AudioProcessSettings(3, 5, 7, 3);
        } else if ("Q391".equalsIgnoreCase(device)) {
            settings = new AudioProcessSettings(3, 5, 3, 3);
        }  else {
            // Unmatched devices are split by API level: 22 and above gets (2, 4, 2, 2), older
            // releases get (3, 5, 3, 3).
            if (Build.VERSION.SDK_INT >= 22)
                settings = new AudioProcessSettings(2, 4, 2, 2);
            else
                settings = new AudioProcessSettings(3, 5, 3, 3);
        }
        return settings;
    }

	public static AudioProcessSettings loadSettings() {
        // AudioSettingsUpdateThread writes this same key, so once that thread has stored server or
        // default settings, they are returned here instead of createDefaultSettings.
        String audioS = ServiceEngine.getInstance().getConfigService().getString("AUDIO_SETTINGScom.beint.zangi.core.c.b", null);
        if (audioS != null)
            return AudioProcessSettings.deserialize(audioS);
        return AudioSettingsDefaults.createDefaultSettings();
	}
}
