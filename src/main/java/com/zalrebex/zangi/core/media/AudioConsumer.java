/*
 * Plays call audio by pulling 16-bit mono PCM from an AudioSource and writing it to an AudioTrack
 * on a dedicated thread. The expected order is: prepareCallback2 builds the track; startCallback
 * launches the player thread and blocks until playback begins; pauseCallback and unPauseCallback
 * suspend and resume it; stopCallback ends the loop and joins the thread, which releases the track
 * itself. The prepared, started, paused and enabled flags come from the AudioProducer base and are
 * shared between caller threads and the player loop. audioTrack also serves as the monitor for the
 * pause and pacing waits.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.AudioSource;

/**
 * 
 * Android audio consumer
 * 
 */
public class AudioConsumer extends AudioProducer {
    private final static String TAG = AudioConsumer.class.getCanonicalName();

    /**
     * Duration of one read/write chunk; at 16000 Hz that is 320 samples, or 640 bytes.
     */
    private int bufferMillis = 20;

    private int bufferSize;
    
    private boolean aecEnabled;
    
    /**
     * Default only; prepare2 replaces it with the source's rate.
     */
    private int sampleRate = 16000;
    private int channelCount = 1;
    private AudioTrack audioTrack;
    /**
     * Set by setSpeakerphoneOn2 so that the player loop rebuilds the track on its own thread.
     */
    private boolean routingChanged;
    private boolean volumeAdjusted = false;
    /**
     * Handshake flag guarded by playerRunnable's monitor; startCallback waits until the player
     * thread sets it.
     */
    private boolean playbackSignalled = false;
    
    private Thread playerThread;
    
    private final AudioSource source;

    public AudioConsumer(AudioSource source){
    	super(source);
    	this.source=source;
    }
    
    /**
     * Runnable to pull data and play. 
     */
    private Runnable playerRunnable = new Runnable() {
	@Override
	public void run() {
	    Logger.info(TAG, "===== Audio Player Thread (Start) =====");

	    android.os.Process.setThreadPriority(
		    android.os.Process.THREAD_PRIORITY_AUDIO);

	    
	    // Samples per chunk times 2 bytes per 16-bit sample, e.g. (16000 * 20 / 1000) << 1 = 640.
	    byte[] buffer = 
		new byte[(sampleRate * bufferMillis / 1000) << 1]; 
	    int bytesCount;
	    long nSamplesBytesCount = 0;
	    
	    long loopStartTime = SystemClock.elapsedRealtime();
	    long loopNo = 0;
	    
	    // The loop also ends when reading signals shutdown, when rebuilding the track fails, or
	    // when a pacing wait is interrupted.
	    while(enabled && started && audioTrack  != null){
    		if(routingChanged) {
    		    Logger.info(TAG, "Routing changed: restart() player");
    			routingChanged = false;
    			// release() clears prepared, which lets prepare2 build a new track for the new
    			// route; if that fails, playback ends.
    			release();  	
				
    			if (prepare2() != 0){
    			    break;
				}
    		} 
    		
    		bytesCount = source.read(buffer, buffer.length);
    		
    		// -987 signals that the call is shutting down
    		if(bytesCount == -987) {
				Logger.error(TAG, "Audio Player Thread read bytes count = " + bytesCount);
				break;
			}
    		
    		// While paused, the chunk just read is discarded and the thread waits up to 20 ms on
    		// audioTrack; unPauseCallback's notifyAll wakes it early.
    		if (paused){
    			// Audio stream paused
    			synchronized(audioTrack){
					
					try {
						nSamplesBytesCount = 0;
						audioTrack.wait(20);
					} catch (InterruptedException e) {
					    Logger.error(TAG, e.getMessage(), e);
					}
					
				}
    			
    			continue;
    		}
    		
    		// Zero or negative counts other than -987 are skipped without writing or pacing.
    		if(bytesCount > 0) {
    			// Start playback as soon as we receive data
    			if(audioTrack.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING) {
    				audioTrack.play();
    				// Wakes startCallback, which is blocked until this first play().
    				synchronized(playerRunnable){
    	                playbackSignalled = true;
    	                playerRunnable.notifyAll();
    	            }
    			}
    			nSamplesBytesCount += bytesCount;
    			audioTrack.write(buffer, 0, bytesCount);
    			
    			long currentTime = SystemClock.elapsedRealtime();
    		    // How far this iteration lags a schedule of 20 ms per loop; e.g. after 5 loops at
    		    // 112 ms elapsed, diff = 112 - 100 = 12.
    		    long diff = currentTime - loopStartTime - 20 * loopNo;

    			// Pace the loop so that each iteration takes about one buffer duration
    			synchronized(audioTrack){
					
					try {
						// Sleeps the rest of the chunk minus an 8 ms margin: with diff = 2 it
						// waits 10 ms, and from diff = 12 upward it does not wait.
						if (bufferMillis - diff > 8) {
							audioTrack.wait(bufferMillis - diff - 8);
						}
						
						loopNo++;
						
					} catch (InterruptedException e) {
					    Logger.error(TAG, e.getMessage(), e);
						break;
					}
					
				}
    		}
	    }

		// Signalling again on exit releases startCallback even when playback never began.
		release();
    	
	    synchronized(playerRunnable){
	        playbackSignalled = true;
	        playerRunnable.notifyAll();
	    }
	    Logger.info(TAG, "===== Audio Player Thread (Stop) =====");
	} // run
}; // playerRunnable

    /**
     * Applies the volume rules after a track is built or rerouted. With AEC on and the
     * speakerphone active, it halves the track volume once per track. Otherwise, if bSpeakerMute
     * is set, it steps the voice-call stream down or up, using bMicrophoneMute as the direction.
     * In the remaining case it only reads and logs the configured play level. Returns false only
     * when no AudioManager is available or setStereoVolume fails.
     */
    private  boolean changeVolume2(boolean bMicrophoneMute, boolean bSpeakerMute){
	    Logger.info(TAG, "changeVolume("+bMicrophoneMute+","+bSpeakerMute+") aec:" + aecEnabled);
	    final AudioManager am = ZangiApplication.getAudioManager();
	    if(am != null){
		// With AEC on the speakerphone, halve the output volume once
		if(!volumeAdjusted && aecEnabled && ZangiApplication.getAudioManager().isSpeakerphoneOn()){
		    // release() resets this flag, so each new track is halved once.
		    volumeAdjusted = true;
		    Logger.info(TAG, "Consumer changeVolume HP on AEC");
		    return audioTrack.setStereoVolume(AudioTrack.getMaxVolume() * 0.5f, AudioTrack.getMaxVolume() *0.5f) 
			== AudioTrack.SUCCESS;
		}
		else if(bSpeakerMute){
		    Logger.info(TAG, "Consumer changeVolume VolumeChanged"+   "   bDown:"+bMicrophoneMute );
			am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				bMicrophoneMute ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI);
			return true;
		}
		else{
			float volume = getSettings().getFloat("GENERAL_AUDIO_PLAY_LEVEL.com.beint.zangi.core.c.b", 0.25f );
		    Logger.info(TAG, "Consumer changeVolume audio attenuation " + volume);
		    return true;
		}
	    }               
	return false;
    }
    
    /**
     * Builds the AudioTrack. Returns 0 on success, or -1 if the track is already prepared or fails
     * to initialize.
     */
    private synchronized int prepare2() {
		if (prepared) {
		    Logger.error(TAG, "already prepared");
		
		    return -1;
		}

		sampleRate=source.getSampleRate();
			
		int minBufferSize1=AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
		// Two 20 ms chunks of 16-bit samples, e.g. (16000 * 20 / 1000) << 2 = 1280 bytes; the
		// larger of this and the platform minimum is used.
		int minBufferSize2=sampleRate * bufferMillis / 1000 << 2;
		bufferSize = Math.max(minBufferSize1, minBufferSize2); 

		aecEnabled = getSettings().getBoolean("GENERAL_AEC.com.beint.zangi.core.c.b", false);
        audioTrack =  new AudioTrack(
				AudioManager.STREAM_VOICE_CALL, 
				sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
	    
		// On failure the track is released and nulled, so later calls see no track.
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
		    Logger.error(TAG, "prepare() failed");
		    audioTrack.release();
		    audioTrack = null;
		    prepared = false;

		    return -1;
		}
		Logger.info(TAG, "Consumer BufferSize="+bufferSize+",MinBufferSize="+minBufferSize1+",TrueSampleRate=" + audioTrack.getSampleRate());
		// Applies the AEC speakerphone halving to the new track before it is marked prepared.
		changeVolume2(false, false);
	

		prepared = true;
	
		return 0;
    }
    
    /**
     * Release audio track
     */
    private synchronized void release() {
	// stop() is called only on a prepared track; volumeAdjusted is reset so the next track gets
	// its own AEC adjustment.
	if (audioTrack != null) {
	    synchronized(audioTrack){
	        if (prepared) {
	        	audioTrack.stop();
	        }
	    
	        audioTrack.release();
	        audioTrack = null;
	        volumeAdjusted = false;
	    }
	}
	
	prepared = false;
    }
    
    public int prepareCallback2() {
	Logger.info(TAG, "prepareCallback()");
	return prepare2();
    }

    public void setSpeakerphoneOn2(boolean bOn) {
	Logger.info(TAG, "setSpeakerphoneOn("+bOn+")");
	if(prepared){
		// Asks the player loop to rebuild the track only when the application reports that
		// rerouting requires it; the volume rules are reapplied either way.
		routingChanged = ZangiApplication.isAudioRecreateRequired(); 
		synchronized(this){
			if(audioTrack != null){
				changeVolume2(false, false);
			}
		}
	}	
    }
  
    /**
     * Returns -1 unless prepared. Otherwise it returns only after the player thread has received
     * data and started playback, or after the player thread has ended.
     */
    public int startCallback() {
	Logger.info(TAG, "startCallback");
	if (prepared && audioTrack != null) {
	    started = true;
	    // Cleared before the thread starts, so that a signal left from an earlier run is not taken
	    // for this one.
	    playbackSignalled = false;
	    playerThread = new Thread(playerRunnable, "AudioConsumerThread");
	    playerThread.start();
	    // Block until the player thread has started playback
	    synchronized(playerRunnable){
		try {
			while (!playbackSignalled) {
				playerRunnable.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    }
	    
	} else {
	    return -1;
	}

	return 0;
    }

    /**
     * A repeated pause returns 0, and with no track it returns -1; the player loop sees paused
     * after its next read.
     */
    public int pauseCallback() {
	Logger.info(TAG, "pauseCallback");
	if(paused) {
	    return 0;
	}
	else if (audioTrack != null) {
	    synchronized(audioTrack) {
		audioTrack.pause();
		paused = true;
	    }
	} else {
	    return -1;
	}

	return 0;
    }

	/**
	 * Clearing paused under the audioTrack lock and notifying wakes the player loop at once from
	 * its pause wait.
	 */
	public int unPauseCallback() {
		Logger.info(TAG, "unPauseCallback");
		if(!paused) {
	    	return 0;
		}
		else if (audioTrack != null) {
		    synchronized (audioTrack) {
	    		paused = false;
			    audioTrack.notifyAll();
			}
		} 
		else {
	    	return -1;
		}

		return 0;
	}

    /**
     * Clearing started ends the player loop at its next check. The join waits for that, including
     * the loop's own release of the track, so it lasts until the current iteration finishes.
     */
    public int stopCallback() {
	Logger.info(TAG, "stopCallback");
	started = false;
	if(playerThread != null){
		try {
			playerThread.join();
		} catch (InterruptedException e) {
		    Logger.error(TAG, e.getMessage(), e);
		}
		playerThread = null;
	}	    

	return 0;
    }
    
    protected ConfigurationService getSettings() {
    	return ServiceEngine.getInstance().getConfigService();
    }
}
