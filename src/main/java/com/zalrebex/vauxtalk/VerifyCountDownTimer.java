/*
 * Drives a countdown label. Android's CountDownTimer calls onTick at each interval with the time
 * left, which is written to the label as mm:ss, optionally through a format pattern. onFinish
 * writes "00:00" the same way and then hands the caller's tag to the subclass's onCountdownDone.
 * Subclasses supply only that completion step, and nothing runs until start() is called.
 */
package com.zalrebex.vauxtalk;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.zangi.core.util.Logger;

public abstract class VerifyCountDownTimer extends CountDownTimer {

    private TextView label;

    /**
     * A String.format pattern whose one %s slot receives the mm:ss text; null shows the bare time.
     * With "%s left", 90000 ms shows "01:30 left".
     */
    private String format;

    /**
     * Passed back unchanged to onCountdownDone and not read otherwise.
     */
    private Object tag;

    public VerifyCountDownTimer(Object tag, long millisInFuture, long countDownInterval, TextView label, String format) {
	    super(millisInFuture, countDownInterval);
	    this.label = label;
	    this.format = format;
	    this.tag = tag;
	}

	public abstract void onCountdownDone(Object tag);

    @Override
    public void onFinish() {
        String text = null;
        if(format == null) {
            text = "00:00";
        } else {
            text = String.format(format, "00:00");
        }
        label.setText(text);
        Logger.d("TIMER_TEXT = ", label.getText().toString());
        // The label already reads zero when the subclass callback runs.
        onCountdownDone(tag);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        String text = null;
        String time = DateTimeUtils.formatDuration(millisUntilFinished);
        if(format == null) {
            // Remaining time is shown as zero-padded mm:ss: 5000 ms gives "00:05" and 90000 ms
            // gives "01:30".
            text = time;
        } else {
            text = String.format(format, time);
        }
        label.setText(text);
        Logger.d("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = " + label.getText().toString());
        Logger.d("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = millisUntilFinished / 1000 = " + millisUntilFinished / 1000);
    }
}
