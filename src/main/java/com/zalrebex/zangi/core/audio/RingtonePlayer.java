/*
 * Produces call audio and vibration. A tone generator on the voice-call stream plays the ringing
 * tone between start and stop, and a second generator on the music stream plays short keypad
 * tones. The connect and message sounds are media players created once from resource IDs and
 * replayed on demand. isEnabled does the teardown: it releases both generators and stops the other
 * players, and the next start or playDtmfTone builds new generators. Methods that touch shared
 * fields are synchronized on the instance, and each generator or player is also locked and
 * re-checked for null before use.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.PlaybackService;
import com.zalrebex.zangi.core.util.Logger;

public class RingtonePlayer extends CoreServiceBase implements PlaybackService {
	private static final String TAG = RingtonePlayer.class.getCanonicalName();
	private MediaPlayer ringbackPlayer;
	private MediaPlayer connectPlayer;
	private MediaPlayer messagePlayer;
	private MediaPlayer disconnectPlayer;
	protected Ringtone ringtone;
	private AudioManager audioManager;

	private ToneGenerator toneGenerator;
	private ToneGenerator dtmfGenerator;
	private Vibrator vibrator;
	private boolean vibrationEnabled = false;
	private TelephonyManager telephonyManager;

	/**
	 * System services are looked up once, so the application context must already exist when this
	 * is constructed.
	 */
	public RingtonePlayer() {
		super();
		audioManager = (AudioManager) ZangiApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) ZangiApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		telephonyManager = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Pattern {0, 700, 1500} with repeat index 0 starts at once, vibrates 700 ms, pauses 1500 ms
	 * and loops until cancel. If the telephony call state is not idle, the vibrator is cancelled
	 * instead.
	 */
	private void startVibration() {
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			vibrator.vibrate(new long[] { 0, 700, 1500 }, 0);
		} else {
			vibrator.cancel();
		}
	}

	private void stopVibration() {
		vibrator.cancel();
	}

	// Vibrates unless the ringer is silent, while vibration is enabled
	@Override
	public synchronized void updateRingerMode() {
		if (vibrationEnabled) {
			int ringerMode = audioManager.getRingerMode();
			switch (ringerMode) {
			case AudioManager.RINGER_MODE_SILENT:
				stopVibration();
				break;
			default:
				startVibration();
				break;
			}
		}
	}

	@Override
	public synchronized void setVolume(int volume) {
	}

	@Override
	public synchronized void start() {
		// Created lazily at volume 100 on the voice-call stream. If creation throws, the error is
		// logged, the field stays null, this call plays nothing, and the next start tries again.
		if (toneGenerator == null) {
			try {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			} catch (RuntimeException e) {
				Logger.error(TAG, "Exception caught while creating local tone generator: " + e);
				toneGenerator = null;
			}
		}

		if (toneGenerator != null) {
			synchronized (toneGenerator) {
				if (toneGenerator != null)
					toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
			}
		}
	}

	@Override
	public synchronized void setProgress(int position) {
	}

	@Override
	public boolean isAvailable() {
		Logger.debug(TAG, "starting...");
		return true;
	}

	@Override
	public boolean isEnabled() {
		Logger.debug(TAG, "stopping...");
		// Releases both tone generators and nulls them, so start and playDtmfTone build new ones on
		// next use. Both players are stopped only if currently playing.
		if (toneGenerator != null) {
			synchronized (toneGenerator) {
				if (toneGenerator != null) {
					toneGenerator.release();
					toneGenerator = null;
				}
			}
		}

		if (ringbackPlayer != null) {
			synchronized (ringbackPlayer) {
				if (ringbackPlayer != null && ringbackPlayer.isPlaying()) {
					ringbackPlayer.stop();
				}
			}
		}

		if (disconnectPlayer != null) {
			synchronized (disconnectPlayer) {
				if (disconnectPlayer != null && disconnectPlayer.isPlaying()) {
					disconnectPlayer.stop();
				}
			}
		}

		if (ringtone != null) {
			synchronized (ringtone) {
				if (ringtone != null) {
					if (ringtone.isPlaying()) {
						ringtone.stop();
					}
					ringtone = null;
				}
			}
		}

		if (dtmfGenerator != null) {
			synchronized (dtmfGenerator) {
				if (dtmfGenerator != null) {
					dtmfGenerator.release();
					dtmfGenerator = null;
				}
			}
		}

		return true;
	}

	@Override
	public synchronized void stop() {
		// Only stops the tone; the generator is kept for the next start.
		if (toneGenerator != null) {
			synchronized (toneGenerator) {
				if (toneGenerator != null)
					toneGenerator.stopTone();
			}
		}
	}

	@Override
	public synchronized void playDtmfTone(int toneId) {
		// Separate from the ringing generator, at volume 50 on the music stream, so keypad tones
		// do not interrupt the ringing tone's generator.
		if (dtmfGenerator == null) {
			try {
				dtmfGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
			} catch (RuntimeException e) {
				Logger.error(TAG, "Exception caught while creating local tone generator: " + e);
				dtmfGenerator = null;
			}
		}

		if (dtmfGenerator != null) {
			synchronized (dtmfGenerator) {
				if (dtmfGenerator != null) {
					// IDs 0 to 9 play the matching digit, 10 plays star and 11 plays pound, each
					// for 50 ms; any other ID plays nothing.
					switch (toneId) {
					case 0:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_0, 50);
						break;
					case 1:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_1, 50);
						break;
					case 2:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_2, 50);
						break;
					case 3:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_3, 50);
						break;
					case 4:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_4, 50);
						break;
					case 5:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_5, 50);
						break;
					case 6:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_6, 50);
						break;
					case 7:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_7, 50);
						break;
					case 8:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_8, 50);
						break;
					case 9:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_9, 50);
						break;
					case 10:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_S, 50);
						break;
					case 11:
						dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_P, 50);
						break;
					}
				}
			}
		}
	}

	@Override
	public synchronized void playIncomingSound() {
		// Restarts the message sound from the beginning. Does nothing if setSmsSound was never
		// called or MediaPlayer.create failed.
		if (messagePlayer != null) {
			messagePlayer.seekTo(0);
			messagePlayer.start();
		}
	}

	@Override
	public synchronized void setSoundResource(int resourceId) {
		// Only the first resource is kept; later calls with another ID are ignored until the
		// player is gone.
		if (connectPlayer == null)
			connectPlayer = MediaPlayer.create(ZangiApplication.getContext(), resourceId);
	}

	@Override
	public synchronized void setSmsSound(int resourceId) {
		if (messagePlayer == null) {
			float logVolume;
			messagePlayer = MediaPlayer.create(ZangiApplication.getContext(), resourceId);
			if (messagePlayer != null) {
				// Maps a 70 percent setting onto a log scale: 1 - ln(30)/ln(100) ≈ 1 - 3.401/4.605
				// ≈ 0.26, applied to both channels.
				logVolume = (float) (1 - (Math.log(100 - 70) / Math.log(100)));
				messagePlayer.setVolume(logVolume, logVolume);
			}
		}
	}

	@Override
	public synchronized void playSound() {
		// Does nothing if setSoundResource was never called or MediaPlayer.create failed.
		if (connectPlayer != null) {
			connectPlayer.start();
		}
	}
}
