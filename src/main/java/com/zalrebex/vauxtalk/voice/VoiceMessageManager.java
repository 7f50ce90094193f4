/*
 * Contract for recording voice messages and playing audio files with SeekBar progress; both record
 * and playback states use the PlaybackState enum nested in the implementation class.
 */
package com.zalrebex.vauxtalk.voice;

import android.media.MediaRecorder;
import android.widget.SeekBar;

import com.zalrebex.vauxtalk.voice.impl.VoiceMessageManagerImpl.PlaybackState;

import java.io.IOException;

public interface VoiceMessageManager {

	public void startRecording();
	public void stopRecording();
	/**
	 * url is the file opened, and path is the item key compared on the next call.
	 */
	public void startPlayback(final String url, String path, SeekBar progressBar) throws IOException;
	public void stopPlayback();
	public String getPlaybackPath();
	public String getPlaybackTime();
	public PlaybackState getRecordState();
	public PlaybackState getPlaybackState();
	public boolean deleteRecording(String item);
	public int getDuration(String item);
	String getRecordingPath();
	MediaRecorder getRecorder();
}
