/*
 * Records voice messages into timestamped m4a files capped at 30 seconds, and plays audio files
 * while a CountDownTimer moves a SeekBar, updates a seconds string and broadcasts the play state.
 * It holds one recorder and one player at a time, and the idle flag, both state fields,
 * playbackPath and playbackTime are shared by the public methods, the timer and the stop
 * callbacks. A call-state listener and an invite receiver, hooked in the constructor, stop both
 * playback and recording.
 */
package com.zalrebex.vauxtalk.voice.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.voice.VoiceMessageManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.IOException;

public class VoiceMessageManagerImpl implements VoiceMessageManager {

	private String tag = VoiceMessageManagerImpl.class.getCanonicalName();
	private final int maxRecordMillis = 30000;
	
	/**
	 * Serves both state fields: recording uses RECORDING and READY, and playback uses IN_PLAY and
	 * STOPED_PLAY.
	 */
	public static enum PlaybackState {
		RECORDING, READY, IN_PLAY, STOPED_PLAY
	}

	private String recordingPath = null;

	private String playbackPath = "";
	private String playbackTime = "0:00";
	private PlaybackState recordState = PlaybackState.READY;

	private PlaybackState playbackState = PlaybackState.STOPED_PLAY;
	private MediaRecorder recorder;
	private MediaPlayer player;
	/**
	 * Set false by startRecording and back to true by a stop or a failed prepare; getRecorder
	 * returns null while it is true.
	 */
	private boolean idle = true;
	private PlaybackTimer playbackTimer;
	private TelephonyManager telephonyManager;
	private BroadcastReceiver inviteReceiver;
	private Context context;

	 public VoiceMessageManagerImpl(Context context) {
		super();
		// context must be assigned before registerInviteReceiver uses it; phoneStateListener is
		// already built because field initializers run before the constructor body.
		this.context = context;
		registerInviteReceiver();
		telephonyManager = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	    

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Every call-state change, including a return to idle, stops playback and recording.
			idle = true;
			stopPlayback();
			stopRecording();
		}
	};


    private void sendPlayStateBroadcast(Context context, boolean isPlaying) {
        Intent intent = new Intent("com.zalrebex.vauxtalk.VOICE_MSG_UPDATE");
        intent.putExtra("com.zalrebex.vauxtalk.VOICE_MSG_PLAY_STATE", isPlaying);
        context.sendBroadcast(intent);
    }
	
	private void registerInviteReceiver(){
		inviteReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Logger.info(tag, "!!!!!Handle Invite");
				idle = true;
				stopPlayback();
				stopRecording();
			}
		};
		IntentFilter filter = new IntentFilter("com.zalrebex.vauxtalk.ACTION_INVITE_EVENT");
		context.registerReceiver(inviteReceiver, filter);
	}
		@Override
		public MediaRecorder getRecorder() {
			if(idle){
				return null;
			} else {
				return recorder;
			}
		}

		public void setRecordState(PlaybackState recordState) {
			this.recordState = recordState;
		}

		@Override
		public void startPlayback(final String url, String path, final SeekBar progressBar) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
			playbackTime ="0:00";
			if (player != null && player.isPlaying()) {
				if(playbackTimer!=null){
					playbackTimer.onFinish();
					playbackTimer.cancel();
					player.stop();
					player.reset();
					// Tapping the item that is already playing only stops it
					if (getPlaybackPath().equals(path)) {
						return;
					}
				}
			} 
			if(!(new File(url).exists())){
				Logger.error(tag, url + " notexists()");
				return;
			}
			
			setPlaybackPath(path);
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			String uri = url;
			try {
			player.setDataSource(uri);
			}
			catch(IOException e) {
				sendPlayStateBroadcast(context, false);
				Logger.info(tag, e.getMessage());
				player.release();
				player = null;
				return;
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepare();
			// Built after prepare because the timer reads the player's duration; it ticks every 60
			// ms.
			playbackTimer = new PlaybackTimer(player, 60,progressBar);
			setPlaybackState(PlaybackState.IN_PLAY);
			player.start();
			playbackTimer.start();
			// CountDownTimer.cancel does not run onFinish, so onFinish is called first to reset
			// the SeekBar and time text at the end of playback.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					playbackTimer.onFinish();
					playbackTimer.cancel();
				}
			});

		}

		@Override
		public boolean deleteRecording(String item) {
			return new File(item).delete();
		}

		/**
		 * Prepares a throwaway player synchronously and releases it on both paths; the length is
		 * in milliseconds, or 0 on any failure.
		 */
		@Override
		public int getDuration(String path) {
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(path);
				mp.prepare();
				int duration = mp.getDuration();
				mp.release();
				return duration;
			} catch (Exception e) {
				mp.release();
				Logger.info(tag, e.getMessage());
			}
			return 0;
		}

		@Override
		public String getRecordingPath() {
			return recordingPath;
		}

		public void setPlaybackState(PlaybackState playbackState) {
			this.playbackState = playbackState;
		}

		@Override
		public void startRecording() {
			ImageUtils.createAppDirectories();
			idle = false;
			stopPlayback();
			// The file becomes voice_<millis>.m4a in the audio record directory.
			long id = System.currentTimeMillis();
			setRecordState(PlaybackState.RECORDING);
			recordingPath = StorageManager.AUDIO_RECORD_DIR + "voice_" + id + ".m4a";

			recorder = new MediaRecorder();
			// MediaRecorder needs source, format and encoder set in this order before prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(recordingPath);
			recorder.setMaxDuration(maxRecordMillis);
			try {
				recorder.prepare();
				recorder.start();
			} catch (IOException e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
				idle = true;
				recordingPath = null;
				setRecordState(PlaybackState.READY);
			}
		}

		public void setPlaybackPath(String playbackPath) {
			this.playbackPath = playbackPath;
		}

		/**
		 * Also callable when nothing is recording, and always ends in READY; recordingPath stays
		 * set, so getRecordingPath still returns the last file.
		 */
		@Override
		public void stopRecording() {
			idle = true;
			if (recorder != null) {
				
				try {
					recorder.stop();
				} catch(RuntimeException e) {
					Logger.debug(tag, e.getMessage());
				}
				recorder.release();
				recorder = null;
			}
			setRecordState(PlaybackState.READY);
		}

		@Override
		public PlaybackState getRecordState() {
			return recordState;
		}

		@Override
		public PlaybackState getPlaybackState() {
			return playbackState;
		}

		@Override
		public String getPlaybackPath() {
			return playbackPath;
		}

		@Override
		public String getPlaybackTime() {
			return playbackTime;
		}

		/**
		 * Acts only while playing; the player is stopped and reset but not released, and onFinish
		 * resets the UI and broadcasts false.
		 */
		@Override
		public void stopPlayback() {
			if (player != null && player.isPlaying()) {
				if(playbackTimer!=null){
					playbackTimer.onFinish();
					playbackTimer.cancel();
					player.stop();
					player.reset();
				}

			}
		}

		private class PlaybackTimer extends CountDownTimer {

			private MediaPlayer player;
			private SeekBar progressBar;

			/**
			 * Counts down over the player's full duration, so the player must already be prepared.
			 */
			public PlaybackTimer(final MediaPlayer player, long countDownInterval,SeekBar progressBar) {
				super(player.getDuration(), countDownInterval);
				this.player = player;
				this.progressBar = progressBar;
			}
			
			/**
			 * Percent played, e.g. position 4500 of 9000 gives 50; expects a positive duration.
			 */
			private int computeProgress(int duration, int position) {
				return (position*100)/duration;
			}

			@Override
			public void onFinish() {
				// Shows the total length when stopped: a seconds value of 7 gives 0:07, and 25
				// gives 0:25.
				String time = String.valueOf(AppUtils.millisToSeconds((long) player.getDuration()));
				playbackTime = time.length() > 1 ? "0:" + time : "0:0" + time;
				setPlaybackState(PlaybackState.STOPED_PLAY);
				sendPlayStateBroadcast(context, false);
				progressBar.setProgress(0);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				int duration = player.getDuration();
				int position = player.getCurrentPosition();
				progressBar.setProgress(computeProgress(duration,position));
				Logger.debug("MEDIS_PLAYER_VALUE", "DYURATION ==== "+duration);
				Logger.debug("MEDIS_PLAYER_VALUE", "Position ==== "+position);
				// Whole seconds of the current position: 3400 ms gives 3 and the text 0:03.
				String time = String.valueOf((player.getCurrentPosition() / 1000));
				playbackTime = time.length() > 1 ? "0:" + time : "0:0" + time;
				sendPlayStateBroadcast(context, true);
			}

		}


	
}
