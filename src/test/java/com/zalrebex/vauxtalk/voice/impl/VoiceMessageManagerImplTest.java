/*
 * Drives VoiceMessageManagerImpl through one record-then-play cycle and checks its state after
 * each call. Recording moves it to RECORDING with a live recorder and stopping moves it to READY
 * with none; playback of the recorded path moves it to IN_PLAY under the message id given, and
 * stopping gives STOPED_PLAY, the clip's length as text and a seek bar back at zero.
 */
package com.zalrebex.vauxtalk.voice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.SeekBar;

import com.zalrebex.vauxtalk.voice.impl.VoiceMessageManagerImpl.PlaybackState;
import com.zalrebex.zangi.ZangiApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class VoiceMessageManagerImplTest {

    @Test
    public void recordStopThenPlayAndStop() throws Exception {
        VoiceMessageManagerImpl manager = new VoiceMessageManagerImpl(RuntimeEnvironment.getApplication());
        manager.startRecording();
        assertEquals(PlaybackState.RECORDING, manager.getRecordState());
        assertNotNull(manager.getRecorder());
        String path = manager.getRecordingPath();

        manager.stopRecording();
        assertEquals(PlaybackState.READY, manager.getRecordState());
        assertNull(manager.getRecorder());

        // The recorder leaves no file here, so an empty one is created at the recorded path before
        // playback opens it.
        File clip = new File(path);
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        // Registers the path with the shadow MediaPlayer as a 7000 ms clip, so the player accepts
        // the source and reports that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(7000, 0));
        SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
        manager.startPlayback(path, "msg-1", bar);
        assertEquals(PlaybackState.IN_PLAY, manager.getPlaybackState());
        // The playback path is the message id passed in, "msg-1", not the file path.
        assertEquals("msg-1", manager.getPlaybackPath());

        manager.stopPlayback();
        assertEquals(PlaybackState.STOPED_PLAY, manager.getPlaybackState());
        // 7000 ms is shown as minutes and two-digit seconds, "0:07".
        assertEquals("0:07", manager.getPlaybackTime());
        assertEquals(0, bar.getProgress());
    }
}
