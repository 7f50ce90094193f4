package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.media.control.RingbackControl;
import com.zalrebex.zangi.core.media.control.RingtoneControl;
import com.zalrebex.zangi.core.media.control.RouteStateProvider;
import com.zalrebex.zangi.core.audio.AudioRoute;

/**
 * Media controls for a call: camera and preview, flash, recording, playback, mute and speaker,
 * plus queries on call state.
 */
public interface CallService extends ServiceState {

    void prepare();

    void setMute(boolean isMute);

    void setCameraId(int cameraId);

    void release();

    void setBitrate(int bitrate);

    void setWidth(int width);

    void setHeight(int height);

    void startPreview();

    void stopPreview();

    void switchCamera();

    void enableFlash();

    void disableFlash();

    boolean isFlashOn();

    void startRecording();

    void stopRecording();

    void pausePlayback();

    void resumePlayback();

    /**
     * toggleMute and toggleSpeaker flip the current state, while setMute sets an explicit value.
     */
    void toggleMute();

    void toggleSpeaker();

    RingtoneControl getAudioCodec();

    RingbackControl getVideoCodec();

    RouteStateProvider getCodecSettings();

    boolean isRecording();

    boolean isPlaying();

    boolean isEncrypted();

    AudioRoute getCallState();

    boolean isIncoming();

    boolean isCallConnected();
}
