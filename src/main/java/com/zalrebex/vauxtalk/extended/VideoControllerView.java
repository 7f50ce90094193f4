package com.zalrebex.vauxtalk.extended;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls laid over the bottom of a video (play/pause, position bar, times). It shows
 * for a few seconds when asked and drives the player through MediaPlayerControl.
 */
public class VideoControllerView extends FrameLayout {
	private static final int SHOW_TIME = 3000;
	private MediaPlayerControl player;
	private ViewGroup anchor;
	private final ImageButton pauseButton;
	private final SeekBar seekBar;
	private final TextView currentTime, endTime;
	private boolean dragging;

	private final Runnable hideRunnable = new Runnable() {
		public void run() {
			hide();
		}
	};

	private final Runnable progressRunnable = new Runnable() {
		public void run() {
			if (isShown() && !dragging) {
				updateProgress();
				postDelayed(this, 1000 - player.getCurrentPosition() % 1000);
			}
		}
	};

	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		void toggleFullScreen();
	}

	public VideoControllerView(Context context) {
		super(context);
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xCC000000);
		pauseButton = new ImageButton(context);
		pauseButton.setBackgroundColor(Color.TRANSPARENT);
		pauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(android.view.View v) {
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				updatePausePlay();
				show();
			}
		});
		currentTime = new TextView(context);
		endTime = new TextView(context);
		currentTime.setTextColor(Color.WHITE);
		endTime.setTextColor(Color.WHITE);
		seekBar = new SeekBar(context);
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && player != null) {
					player.seekTo((int) ((long) player.getDuration() * progress / 1000));
					currentTime.setText(formatTime(player.getCurrentPosition()));
				}
			}

			public void onStartTrackingTouch(SeekBar bar) {
				dragging = true;
				removeCallbacks(hideRunnable);
			}

			public void onStopTrackingTouch(SeekBar bar) {
				dragging = false;
				show();
			}
		});
		bar.addView(pauseButton);
		bar.addView(currentTime);
		bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		bar.addView(endTime);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePausePlay();
	}

	/** The frame the controls are laid over, at its bottom. */
	public void setAnchorView(FrameLayout view) {
		if (anchor != null) {
			anchor.removeView(this);
		}
		anchor = view;
		setVisibility(GONE);
		view.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/** Shows the controls; they hide themselves after three seconds. */
	public void show() {
		if (anchor == null || player == null) {
			return;
		}
		setVisibility(VISIBLE);
		updatePausePlay();
		removeCallbacks(progressRunnable);
		post(progressRunnable);
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, SHOW_TIME);
	}

	public void hide() {
		removeCallbacks(progressRunnable);
		setVisibility(GONE);
	}

	public void updatePausePlay() {
		if (player != null) {
			pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			pauseButton.setEnabled(player.canPause());
		}
	}

	private void updateProgress() {
		int position = player.getCurrentPosition(), duration = player.getDuration();
		if (duration > 0) {
			seekBar.setProgress((int) (1000L * position / duration));
		}
		seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
		currentTime.setText(formatTime(position));
		endTime.setText(formatTime(duration));
	}

	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
