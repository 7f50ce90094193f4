/*
 * Drives call audio: ringtone and vibration, busy, hold and end-call sounds, audio focus, and
 * routing between speaker, phone route and Bluetooth SCO. startCallTone or prepareRinging starts
 * routing (audioRouted true) and release ends it. A PhoneStateListener saves the route into the
 * resume flags when a GSM call rings and restores it when the phone goes idle. The three routeTo
 * methods keep bluetoothOn, headsetOn and speakerOn exclusive and mirror them into
 * AudioRouteState. When a headset connects, a countdown retries startBluetoothSco until
 * onScoAudioConnected cancels it. Audio mode changes go through a single-thread executor, so they
 * land later but in call order.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.audio.AudioEventListener;
import com.zalrebex.zangi.core.media.audio.AudioRouteState;
import com.zalrebex.zangi.core.media.audio.AudioRouteSwitcher;
import com.zalrebex.zangi.core.media.audio.RingbackControl;
import com.zalrebex.zangi.core.media.audio.RingbackHelper;
import com.zalrebex.zangi.core.media.audio.RingtoneControl;
import com.zalrebex.zangi.core.media.audio.RingtoneHelper;
import com.zalrebex.zangi.core.media.audio.RouteStateProvider;
import com.zalrebex.zangi.core.service.CallService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallAudioManager implements CallService, AudioEventListener, AudioRouteSwitcher {
	
	private AudioManager audioManager;
	private static final String logTag = CallAudioManager.class.getCanonicalName();
	private RingtoneHelper ringtoneHelper = null;
	private RingbackHelper ringbackHelper = null;
	private Vibrator vibrator;
	private TelephonyManager telephonyManager;
	private MediaPlayer ringtonePlayer;
	private MediaPlayer busyTonePlayer;
	private MediaPlayer endCallPlayer;
		
	/**
	 * Built once in the constructor and reused. It runs only when headsetTimerRunning is true, and
	 * each cancel site clears that flag first.
	 */
	private CountDownTimer headsetTimer;
	private NamedTimer busyToneTimer;
	/**
	 * Set when SCO connects while routing. resumeAfterGsmCall clears it, so a resumed Bluetooth
	 * route reconnects in onScoAudioConnected.
	 */
	private boolean scoConnected = false;
	/**
	 * True while a route is being restored after a GSM call. onScoAudioConnected and the headset
	 * timer read it to pick the restored route instead of a fresh one.
	 */
	private boolean tempHeadset = false;

	private boolean bluetoothAudioConnected;
	private boolean headsetConnected;
	/**
	 * Mode captured in onScoAudioConnected before routeToBluetooth switches to
	 * MODE_IN_COMMUNICATION. stopBluetoothSco and onHeadsetDisconnected queue it back.
	 */
	private int savedAudioMode;
	
	private Uri ringtoneUri;
	private Uri inCallRingtoneUri;
	private Uri busyToneUri;
	private Uri endCallUri;
	private ToneGenerator toneGenerator;
	/**
	 * While true, routeToSpeaker, routeToPhone and routeToBluetooth all do nothing.
	 */
	private boolean inGsmCall;
	/**
	 * True from startAudioRoute until release, or until stopCallTone stops a live tone. The phone
	 * state listener ignores call states while it is false.
	 */
	private boolean audioRouted;
	/**
	 * Current route flags. Each routeTo method leaves exactly one of the three set.
	 */
	private boolean bluetoothOn = false;
	private boolean headsetOn = false;
	private boolean speakerOn = false;
	/**
	 * Snapshot of the route flags taken when a GSM call rings, read when audio is restored
	 * afterwards.
	 */
	private boolean resumeBluetooth = false;
	private boolean resumeHeadset = false;
	private boolean resumeSpeaker = false;
	/**
	 * Reported by isRingtonePlaying. playRingtone sets it and stopRinging clears it.
	 */
	private boolean flashOn = true;
	/**
	 * True between playHoldSound and stopHoldSound.
	 */
	private boolean endCallActive = false;
	private boolean resumeSpeakerOn = false;
	private boolean pendingCall = false;
	private boolean headsetTimerRunning;

	/**
	 * Route state object updated by the routeTo methods and by onScoAudioDisconnected, exposed
	 * through getRouteSwitcher.
	 */
	private AudioRouteState audioRouteSwitcher = new AudioRouteState();
	private boolean proximityActive;
	private AudioManager.OnAudioFocusChangeListener autoFocusChangeListener;
	/**
	 * One worker thread, so queued mode changes apply strictly in the order setAudioMode was
	 * called.
	 */
	private final ExecutorService audioModeExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Blocks the caller for up to 700 ms on this monitor, which frees the lock for other
	 * synchronized methods. It then starts the SCO retry countdown. Interruptions are swallowed.
	 */
	private void startHeadsetWait() {
		synchronized (this) {
			try {
				wait(700);
			} catch (Exception ex) {				
			}
			
			headsetTimerRunning = true;
			headsetTimer.start();
		}
	}
	
	/**
	 * Each setAudioMode call queues one of these on a single background thread. The mode is
	 * applied after setAudioMode returns, in the order of the calls.
	 */
	public class AudioModeThread extends Thread {
		int audioMode = AudioManager.MODE_NORMAL;
		
		public AudioModeThread(int audioMode) {
			this.audioMode = audioMode;
		}
		
		@Override
		public void run() {
			super.run();
			audioManager.setMode(audioMode);
		}
	}
	
	/**
	 * Counts down 10 s in 1 s ticks, so startBluetoothSco is requested about ten times.
	 * onScoAudioConnected cancels it on success. If it runs out, a post-GSM restore (tempHeadset)
	 * goes back to speaker when speaker was active, otherwise to the phone route. A plain headset
	 * wait always falls back to the phone route.
	 */
	private CountDownTimer getHeadsetTimer() {
		return new CountDownTimer(10000, 1000) {
			@Override
			public void onFinish() {
				headsetTimerRunning = false;
				
				if(tempHeadset) {
					if(resumeSpeaker)
						routeToSpeaker();
					else
						routeToPhone();
					
					tempHeadset = false;
				}
				else
					routeToPhone();
					
				Logger.debug(logTag, "onFinish fail to connect to headset audio");
			}
			@Override
			public void onTick(long millisUntilFinished) {
				Logger.debug(logTag, "onTick");
				audioManager.startBluetoothSco();
			}
		};
	}
	
	/**
	 * Acts only while audioRouted. IDLE after a seen GSM call restores audio. RINGING snapshots
	 * the route and drops speaker and SCO, then shares the OFFHOOK handling.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (audioRouted) {
				switch(state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Logger.debug(logTag, "TelephonyManager.CALL_STATE_IDLE");
					
					if(inGsmCall) {
						inGsmCall = false;
						resumeAfterGsmCall();
					}
					break;
					
				case TelephonyManager.CALL_STATE_RINGING:
					Logger.debug(logTag, "TelephonyManager.CALL_STATE_RINGING");
					inGsmCall = true;
					tempHeadset = true;
					
					// Taken before speaker and SCO are turned off below, so the snapshot reflects
					// the route the call interrupted.
					resumeBluetooth = bluetoothOn;
					resumeSpeaker = speakerOn;
					resumeHeadset = headsetOn;
					resumeSpeakerOn = endCallActive;
					
					audioManager.setSpeakerphoneOn(false);
					
					if(bluetoothAudioConnected) {
						stopBluetoothSco();
						Logger.debug(logTag, "Stop Bluetooth SCO");
					}
					// falls through: a ringing GSM call also gets the off-hook handling
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Logger.debug(logTag, "TelephonyManager.CALL_STATE_OFFHOOK");
					inGsmCall = true;
					tempHeadset = false;
					
					// The GSM call owns audio now, so the SCO retries stop.
					if(headsetTimerRunning) {
						headsetTimerRunning = false;
						headsetTimer.cancel();
					}
					break;
				}
			}
		}
	};
	
	/**
	 * The saved mode is only queued, so it applies after this method returns. SCO is torn down
	 * only when SCO audio was reported connected.
	 */
	private void stopBluetoothSco() {
		setAudioMode(savedAudioMode);
		Logger.debug(logTag, "tryToStopBluetoothSco() bluetoothAudioConnected=" + bluetoothAudioConnected);
		
		if(bluetoothAudioConnected) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
	}

	private AudioManager getAudioManager() {
		return ZangiApplication.getAudioManager();
	}
	
	/**
	 * Registers for call-state changes right away, so GSM calls are tracked even before routing
	 * starts.
	 */
	public CallAudioManager() {
		this.audioManager = getAudioManager();
		ringtoneHelper = new RingtoneHelper(ZangiApplication.getContext());
		ringbackHelper = new RingbackHelper(ZangiApplication.getContext());
		telephonyManager = (TelephonyManager)ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		headsetTimer = getHeadsetTimer();
		
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		vibrator = (Vibrator)ZangiApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Marks routing active before anything else so the phone state listener starts reacting.
	 * Music-stream focus is requested and the result is only logged, and the focus listener
	 * ignores changes.
	 */
	private void startAudioRoute() {
		audioRouted = true;
		
		if (autoFocusChangeListener == null)
			autoFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
			}
		};

        int nResult = audioManager.requestAudioFocus(autoFocusChangeListener,
                                                 AudioManager.STREAM_MUSIC,
                                                 AudioManager.AUDIOFOCUS_GAIN);

        if (nResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.debug(logTag, "AUDIO FOCUS REQUEST GRANTED");
        }
		
		// Cancels a pending busy-tone task so it cannot stop the tone and clear audioRouted for
		// the new route.
		if(busyToneTimer != null) {
			busyToneTimer.cancel();
			busyToneTimer = null;
		}
		
		if(headsetTimerRunning) {
			headsetTimerRunning = false;
			headsetTimer.cancel();
		}
		
		// Initial route: Bluetooth if SCO audio is already up, else wait for a connected headset's
		// SCO, else the phone route.
		if(bluetoothAudioConnected)
			routeToBluetooth();
		else if(headsetConnected)
			startHeadsetWait();
		else
			routeToPhone();
	}
	
	/**
	 * The pattern means 0 ms delay, 700 ms on and 1500 ms off, and repeat index 0 loops it until
	 * cancel. It only vibrates while there is no GSM call.
	 */
	private void toggleVibrate() {
		if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
			vibrator.vibrate(new long[]{0, 700, 1500}, 0);
		else
			vibrator.cancel();
	}
	
	private void stopVibrate() {
		vibrator.cancel();
	}
	
	/**
	 * Runs 4 s after playBusyTone. stopCallTone clears audioRouted when a tone is live, which lets
	 * the next call stop SCO.
	 */
	private TimerTask createBusyToneTask() {
		return new TimerTask() {
			@Override
			public void run() {
				Logger.debug(logTag, "busyToneTimer run");
				stopCallTone();
				checkEndCallSoundFailed();
			}
		};
	}

	/**
	 * Stops SCO only if routing has already ended, which stopCallTone does when it stops a playing
	 * tone.
	 */
	private synchronized void checkEndCallSoundFailed() {
		if (!audioRouted) {
			if (headsetConnected) {
				Logger.debug(logTag,
						"cant init end call sound");
				stopBluetoothSco();
			}
		}
	}

	/**
	 * Called from the IDLE branch with inGsmCall already false, so the routeTo calls below take
	 * effect. It first blocks up to 5 s on the monitor.
	 */
	private void resumeAfterGsmCall() {
		Logger.debug(logTag, "resumeAfterGSMCall");
		
		if(audioRouted) {
			synchronized (this) {
				try {
					wait(5000);
				} catch (Exception e) {
				}
			}
		}
		
		audioManager.setSpeakerphoneOn(false);
		
		if(bluetoothAudioConnected)
			audioManager.setBluetoothScoOn(false);
		
		// scoConnected false plus tempHeadset true makes onScoAudioConnected pick Bluetooth only
		// when Bluetooth was the route before the GSM call.
		Logger.debug(logTag, "Temporary start headset");
		tempHeadset = true;
		scoConnected = false;
		
		// With a headset, SCO is retried and the timer or the SCO callback finishes the restore.
		// Otherwise speaker is restored if it was active, and every other case goes to the phone
		// route.
		if(headsetConnected && audioRouted) {
			startHeadsetWait();
		}
		else {
			if(resumeSpeaker) {
				routeToSpeaker();
				tempHeadset = false;
			} else if(resumeHeadset) {
				routeToPhone();
				tempHeadset = false;
			} else {
				tempHeadset = false;
				routeToPhone();
			}
		}
	}
	
	@Override
	public void onHeadsetDisconnected() {
		Logger.debug(logTag, "onHeadsetDisconnected");
		headsetConnected = false;
		
		if(headsetTimerRunning) {
			headsetTimerRunning = false;
			headsetTimer.cancel();
		}
		setAudioMode(savedAudioMode);
		audioManager.setBluetoothScoOn(false);

		audioManager.stopBluetoothSco();

	}

	@Override
	public void onHeadsetConnected() {
		Logger.debug(logTag, "onHeadsetConnected");
		headsetConnected = true;
		
		// Outside routing or during a GSM call, the connection is only recorded. startAudioRoute
		// or resumeAfterGsmCall will use it later.
		if(audioRouted && !inGsmCall)
			startHeadsetWait();
	}
	
	@Override
	public void onScoAudioDisconnected() {
		Logger.debug(logTag, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
		bluetoothAudioConnected = false;
		bluetoothOn = false;
		
		Logger.debug(logTag, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
		
		// Only AudioRouteState falls back to the headset route here. No AudioManager call is made,
		// and a speaker route is kept.
		if (audioRouted && !inGsmCall && !isSpeakerRoute()) {
			audioRouteSwitcher.setHeadsetRoute();
		}
	}

	@Override
	public void onScoAudioConnected() {
		
		Logger.debug(logTag, "onScoAudioConnected: inGSMCall = " + inGsmCall);
		Logger.debug(logTag, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
		bluetoothAudioConnected = true;

		Logger.debug(logTag, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
		// Outside routing, only bluetoothAudioConnected is recorded, and startAudioRoute will
		// route to Bluetooth from it.
		if (audioRouted) {
			if(!inGsmCall) {
				if(headsetTimerRunning) {
					headsetTimerRunning = false;
					headsetTimer.cancel();
				}
				
				// With audioRouted already true, this reduces to: not resuming after a GSM call,
				// or resuming a Bluetooth route whose SCO has not connected yet. The mode is saved
				// before routeToBluetooth switches to MODE_IN_COMMUNICATION, so stopBluetoothSco can
				// restore it.
				if((audioRouted && !tempHeadset) || (audioRouted && tempHeadset && (resumeBluetooth && !scoConnected))) {
					savedAudioMode = audioManager.getMode();
					routeToBluetooth();
				}  else if (resumeSpeaker) {
					routeToSpeaker();
				} else {
					routeToPhone();
				}
			}
			
			// Also runs during a GSM call, so a restore already in progress is marked as done.
			scoConnected = true;
			tempHeadset = false;
		}
	}
	
	@Override
	public void clearProximity() {
		proximityActive = false;
	}

	@Override
	public void setProximity() {
		proximityActive = true;
	}

	@Override
	public void prepareRinging() {
		Logger.debug(logTag, "routIncoming");
		startAudioRoute();
	}

	@Override
	synchronized public void setRingtone(int cameraId) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ZangiApplication.getContext(), RingtoneManager.TYPE_RINGTONE);
		// The system default ringtone is used only when the flag is set and a default exists.
		// Otherwise the value is taken as a resource id of the com.zalrebex.vauxtalk package.
		if(AppConstants.USE_SYSTEM_RINGTONE && uri != null) {
			ringtoneUri = uri;
		}
		else {
			// The int is appended in decimal, so 42 yields a URI ending in "/42".
			ringtoneUri = Uri.parse("android.resource://com.zalrebex.vauxtalk/" + cameraId);
		}
	}

	@Override
	public void setInGsmCall(boolean value) {
		inGsmCall = value;
	}

	@Override
	public void startCallTone() {
		Logger.debug(logTag, "routOutgoing");
		startAudioRoute();
	}
	
	@Override
	synchronized public void setInCallRingtone(int value) {
		inCallRingtoneUri = Uri.parse("android.resource://com.zalrebex.vauxtalk/" + value);
	}

	@Override
	synchronized public void setCallDropSound(int value) {
		// Only the first value sticks, because this class never resets endCallUri. setHoldSound
		// behaves the same way.
		if(endCallUri == null)
			endCallUri = Uri.parse("android.resource://com.zalrebex.vauxtalk/" + value);
	}

	/**
	 * Attaches this object as listener to both helpers and starts them. It always returns true.
	 */
	@Override
	public boolean isAvailable() {
		Logger.debug(logTag, "start");
		this.ringtoneHelper.addListener(this);
		this.ringtoneHelper.start();
		
		ringbackHelper.addListener(this);
		ringbackHelper.start();
		
		return true;
	}

	@Override
	synchronized public void setHoldSound(int value) {
		if(busyToneUri == null)
			busyToneUri = Uri.parse("android.resource://com.zalrebex.vauxtalk/" + value);
	}

	/**
	 * Reverses isAvailable and also stops any SCO retry. It always returns true.
	 */
	@Override
	public boolean isEnabled() {
		Logger.debug(logTag, "stop");
		
		ringtoneHelper.removeListener(this);
		ringtoneHelper.stop();
		
		if(headsetTimerRunning) {
			headsetTimerRunning = false;
			headsetTimer.cancel();
		}
		
		ringbackHelper.removeListener(this);
		ringbackHelper.stop();
		
		return true;
	}

	@Override
	public void release() {
		Logger.debug(logTag, "routTerminated");
		audioRouted = false;
		
		if(headsetTimerRunning) {
			headsetTimerRunning = false;
			headsetTimer.cancel();
		}
		
		if(headsetConnected) {
			synchronized(this) {
				try {
					wait(1000);
				} catch (Exception e) {					
				}
			}
			
			stopBluetoothSco();
		}
		
		// routeToPhone does nothing during a GSM call, but the mode is still reset to MODE_NORMAL.
		routeToPhone();
		// Queued after the saved mode from stopBluetoothSco, and the executor runs in order, so
		// MODE_NORMAL is the mode that remains.
		setAudioMode(AudioManager.MODE_NORMAL);
		
		if (autoFocusChangeListener != null)
			audioManager.abandonAudioFocus(autoFocusChangeListener);
	}

	/**
	 * Returns before the mode changes. getMode read right after may still report the old mode.
	 */
	public void setAudioMode(int mode) {
		audioModeExecutor.execute(new AudioModeThread(mode));
	}
	
	@Override
	synchronized public void playBusyTone() {
		Logger.debug(logTag, "startBusyTone");
		try {
			// Volume 100 is ToneGenerator's maximum. A creation failure is only logged, and the 4
			// s stop task is scheduled either way.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY);
		} catch(RuntimeException ex) {
			Logger.warn(logTag, "Exception caught while creating local tone generator: " + ex);
		}
		
		busyToneTimer = new NamedTimer("Suggestion Timer");
		busyToneTimer.schedule(createBusyToneTask(), 4000);
	}

	@Override
	synchronized public void stopCallTone() {
		
			Logger.debug(logTag, "stopBusyTone");
			// audioRouted is cleared only when a tone was actually live, and
			// checkEndCallSoundFailed depends on that.
			if(toneGenerator != null) {
				toneGenerator.stopTone();
				toneGenerator.release();
				toneGenerator = null;
				
				audioRouted = false;
			}
		
	}

	@Override
	synchronized public void playRingtone() {
		flashOn = true;
		
		// No vibration at all in silent mode. toggleVibrate further limits it to when no GSM call
		// is active.
		if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			toggleVibrate();
		}
		
		ringtonePlayer = new MediaPlayer();
		
		try {
			// With no GSM call, the ringtone plays on the ring stream, or on the voice-call stream
			// when a headset is connected. During a GSM call the in-call ringtone is used and no
			// stream type is set.
			if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					ringtonePlayer.setDataSource(ZangiApplication.getContext()
							, ringtoneUri);
					
				if (!headsetConnected) {
					ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
				} else {
					ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				}
			} else {
                    ringtonePlayer.setDataSource(ZangiApplication.getContext()
													, inCallRingtoneUri);
			}
			
			if(!headsetConnected)
				setAudioMode(AudioManager.MODE_RINGTONE);
			else
				setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
			
			// Loops until stopRinging; only IOException is caught here.
			ringtonePlayer.setLooping(true);
			ringtonePlayer.prepare();
			ringtonePlayer.start();
		} catch (IOException e) {
			Logger.error(logTag, e.getMessage());
		}
	}
	
	
	@Override
	synchronized public void stopRinging() {
		// Vibration is cancelled only when a player exists. flashOn is cleared either way.
		if(ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
			
			stopVibrate();
		}
		
		flashOn = false;
	}

	@Override
	public boolean isRingtonePlaying() {
		return flashOn;
	}

	@Override
	synchronized public void playCallDropSound() {
		endCallPlayer = new MediaPlayer();
		
		try {
			endCallPlayer.setDataSource(ZangiApplication.getContext(), endCallUri);
			endCallPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			endCallPlayer.prepare();
			// The completion listener releases the player, and the field is nulled right after
			// start, so that listener owns the instance. On IOException it is released here
			// instead.
			endCallPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			endCallPlayer.start();
			endCallPlayer = null;
		} catch (IOException e) {
			Logger.debug(logTag, "cant init end call sound");
			endCallPlayer.release();
			endCallPlayer = null;
		}
	}

	@Override
	synchronized public void playHoldSound() {
		endCallActive = true;
		
		// Not started during a GSM call or while one is already playing; it loops until
		// stopHoldSound. endCallActive is set either way and is copied into resumeSpeakerOn on
		// RINGING.
		if(!inGsmCall && busyTonePlayer == null) {
			busyTonePlayer = new MediaPlayer();
			
			try {
                busyTonePlayer.setDataSource(ZangiApplication.getContext(), busyToneUri);
                busyTonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                busyTonePlayer.setLooping(true);
                busyTonePlayer.prepare();
                busyTonePlayer.start();
            } catch (IOException e) {
                Logger.debug(logTag, "cant start end call sound");
            }
		}
	}

	@Override
	synchronized public void stopHoldSound() {
		if(busyTonePlayer != null) {
			busyTonePlayer.stop();
			busyTonePlayer.release();
			busyTonePlayer = null;
		}
		
		endCallActive = false;
	}

	@Override
	public void routeToSpeaker() {
		// SCO is turned off only when bluetoothOn says it was set. The audio mode is left as it
		// is.
		if(!inGsmCall) {
			Logger.debug(logTag, "setSpeakerPhoneOn");
			if(bluetoothOn)
				audioManager.setBluetoothScoOn(false);
			
			audioManager.setSpeakerphoneOn(true);

			bluetoothOn = false;
			headsetOn = false;
			speakerOn = true;

			audioRouteSwitcher.setSpeakerRoute();
		}
	}

	@Override
	public void routeToPhone() {
		if(!inGsmCall) {
			Logger.debug(logTag, "setHeadsetOn");
			audioManager.setSpeakerphoneOn(false);
			
			if(bluetoothOn)
				audioManager.setBluetoothScoOn(false);

			bluetoothOn = false;
			headsetOn = true;
			speakerOn = false;
			audioRouteSwitcher.setHeadsetRoute();
		}
	}

	@Override
	public void routeToBluetooth() {
		// Queues MODE_IN_COMMUNICATION before enabling SCO, and the mode lands asynchronously.
		// Callers wanting the previous mode restored save it first, as onScoAudioConnected does.
		if(!inGsmCall) {
			Logger.debug(logTag, "setBluetoothOn");
			
			setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
			
			audioManager.setSpeakerphoneOn(false);
			audioManager.setBluetoothScoOn(true);
			
			bluetoothOn = true;
			headsetOn = false;
			speakerOn = false;

			audioRouteSwitcher.setBluetoothRoute();
		}
	}

	@Override
	public RingtoneControl getRingtoneControl() {
		return this.ringtoneHelper;
	}

	/**
	 * Returns the ringback helper as a RingbackControl.
	 */
	@Override
	public RingbackControl getHeadsetRouteSwitcher() {
		return this.ringbackHelper;
	}

	@Override
	public RouteStateProvider getAudioRouteSwitcher() {
		return getRouteSwitcher();
	}

	@Override
	public boolean isBluetoothRoute() {
		return bluetoothOn;
	}

	@Override
	public boolean isAudioGoesByHeadset() {
		// Besides the flag, it reads live AudioManager state, so it is true when neither SCO nor
		// speakerphone is on, even before any routeTo call.
		return headsetOn || (!audioManager.isBluetoothScoOn() && !audioManager.isSpeakerphoneOn());
	}

	@Override
	public boolean isSpeakerRoute() {
		return speakerOn;
	}

	@Override
	public AudioRoute getRoutingType() {
		// Example: speakerOn true gives ROUTING_SPEAKER whatever the headset state. Only on the
		// headset branch does ringbackHelper.isHeadsetConnected choose the hardware variant.
		return AudioRoute.resolveRoute(isBluetoothRoute(), isSpeakerRoute(), isAudioGoesByHeadset(),
				ringbackHelper.isHeadsetConnected());
	}

	@Override
	public boolean isInGsmCall() {
		return inGsmCall;
	}

	@Override
	public boolean isAudioRouted() {
		return audioRouted;
	}

	public AudioRouteState getRouteSwitcher() {
		return audioRouteSwitcher;
	}
}
