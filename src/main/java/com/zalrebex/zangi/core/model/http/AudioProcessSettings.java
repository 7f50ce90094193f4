package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Audio processing tuning of the native engine (echo canceller, noise suppression, gain,
 * jitter), as the server sends it for a device model or as AudioSettingsDefaults picks it. The
 * fields are public: the engine reads them (ZangiWrapper.start/updateAudioSettings). 0 leaves a
 * setting at the engine's default. Kept in the configuration as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioProcessSettings {
    public boolean headsetOff;
    public int aecMode;
    public int nsLevel;
    public int agcMode;
    public int agcLevel;
    public int aecDelay;
    public int jitterBuffer;
    public int highPassFilter;
    public int comfortNoise;
    public int micGain;
    public int speakerGain;
    public long updateTs;

    public AudioProcessSettings() {
    }

    public AudioProcessSettings(boolean headsetOff, int nsLevel, int agcMode) {
        this.headsetOff = headsetOff;
        this.nsLevel = nsLevel;
        this.agcMode = agcMode;
    }

    public AudioProcessSettings(int aecMode, int nsLevel, int agcMode, int agcLevel) {
        this.aecMode = aecMode;
        this.nsLevel = nsLevel;
        this.agcMode = agcMode;
        this.agcLevel = agcLevel;
    }

    public AudioProcessSettings(int aecMode, int nsLevel, int agcMode, int agcLevel, int aecDelay, int jitterBuffer,
                                int highPassFilter, int comfortNoise, int micGain, int speakerGain) {
        this(aecMode, nsLevel, agcMode, agcLevel);
        this.aecDelay = aecDelay;
        this.jitterBuffer = jitterBuffer;
        this.highPassFilter = highPassFilter;
        this.comfortNoise = comfortNoise;
        this.micGain = micGain;
        this.speakerGain = speakerGain;
    }

    public static String serialize(AudioProcessSettings settings) {
        try {
            return new ObjectMapper().writeValueAsString(settings);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The settings of the JSON, or the defaults (no-argument settings) when it does not parse.
     */
    public static AudioProcessSettings deserialize(String json) {
        try {
            return new ObjectMapper().readValue(json, AudioProcessSettings.class);
        } catch (IOException e) {
            return new AudioProcessSettings();
        }
    }
}
