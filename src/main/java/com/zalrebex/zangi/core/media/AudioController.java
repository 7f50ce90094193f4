/*
 * Runs one capture thread per start, reading microphone audio in fixed 20 ms chunks and passing
 * each chunk to the wrapper's write. Methods called from other threads only set volatile flags,
 * which the capture thread checks on every pass. Mute, hold and route changes therefore take
 * effect at the next chunk, and the AudioRecord is only created, stopped and released on that
 * thread. stop clears the started flag and waits for the thread to finish.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalrebex.zangi.core.audio.AudioRoute;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.AudioControllerWrapper;

/**
 * Microphone capture of a call: 20 ms chunks of 16-bit mono PCM read with AudioRecord and handed
 * to the native engine. While muted, silence is sent; while on hold, nothing is sent. A route
 * change rebuilds the recorder on the capture thread.
 */
public class AudioController extends AudioProducer {
    private static final String TAG = AudioController.class.getCanonicalName();
    /**
     * Chunk length: at 16000 Hz that is 320 samples, or 640 bytes.
     */
    private static final int BUFFER_MILLIS = 20;

    private final AudioControllerWrapper wrapper;
    private volatile boolean muted;
    private volatile boolean onHold;
    private volatile boolean routingChanged;
    /**
     * Read whenever a recorder is built, to choose the audio source.
     */
    private volatile int audioRoute = AudioRoute.ROUTING_UNKNOWN.getValue();
    private Thread recorderThread;

    public AudioController(AudioControllerWrapper wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }

    public void initAudioRoute(int route) {
        // Sets the route without flagging a rebuild, so calling it before start makes the first
        // recorder use that route.
        audioRoute = route;
    }

    public void setAudioRoute(int route) {
        // Only a route different from the current one flags a rebuild.
        if (route != audioRoute) {
            audioRoute = route;
            routingChanged = true;
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Called when the loudspeaker is switched on or off (AvSession.setSpeakerOn): the recorder is
     * rebuilt for the new path.
     */
    public void setSpeakerOn(boolean on) {
        // The on value is not used; any call flags a rebuild.
        routingChanged = true;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public synchronized void start() {
        // Checked under the lock, so repeated starts don't launch a second capture thread.
        if (started) {
            return;
        }
        started = true;
        recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "AudioControllerThread");
        recorderThread.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            started = false;
            t = recorderThread;
            recorderThread = null;
        }
        // Joined outside the lock, so start and isRunning aren't blocked while the thread finishes
        // its current read; an interrupt is logged and stop returns without waiting further.
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    public synchronized boolean isRunning() {
        return started && recorderThread != null && recorderThread.isAlive();
    }

    private AudioRecord createRecorder(int sampleRate) {
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The Bluetooth route records from MIC; every other route uses VOICE_COMMUNICATION.
        int source = audioRoute == AudioRoute.ROUTING_BLUETOOTH.getValue()
                ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        AudioRecord recorder = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, (sampleRate * BUFFER_MILLIS / 1000) << 2));
        // On failed init the recorder is released and null is returned, which ends the capture
        // loop.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.error(TAG, "AudioRecord init failed");
            recorder.release();
            return null;
        }
        recorder.startRecording();
        return recorder;
    }

    private void capture() {
        Logger.info(TAG, "===== Audio Recorder Thread (Start) =====");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int sampleRate = wrapper.getSampleRate();
        // A non-positive rate from the wrapper falls back to 16000 Hz.
        if (sampleRate <= 0) {
            sampleRate = 16000;
        }
        // Two bytes per 16-bit sample; the silence array has the same size and stays all zero.
        byte[] buffer = new byte[(sampleRate * BUFFER_MILLIS / 1000) << 1];
        byte[] silence = new byte[buffer.length];
        AudioRecord recorder = createRecorder(sampleRate);
        // The loop ends when stop clears started, when enabled turns false, or when a rebuild
        // fails.
        while (started && enabled && recorder != null) {
            // The flag is cleared before rebuilding, so a change that arrives during the rebuild
            // triggers another one.
            if (routingChanged) {
                routingChanged = false;
                recorder.stop();
                recorder.release();
                recorder = createRecorder(sampleRate);
                continue;
            }
            int n = recorder.read(buffer, 0, buffer.length);
            // Reads go on while on hold, so the recorder keeps draining, but nothing is sent; read
            // errors come back as non-positive counts and are skipped.
            if (n <= 0 || onHold) {
                continue;
            }
            // When muted, n bytes of zeros are sent in place of the captured audio, so the stream
            // keeps its timing.
            wrapper.write(muted ? silence : buffer, n);
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }
        // Cleared here as well, so that after the loop ends on its own a later start can launch a
        // new thread.
        started = false;
        Logger.info(TAG, "===== Audio Recorder Thread (Stop) =====");
    }
}
