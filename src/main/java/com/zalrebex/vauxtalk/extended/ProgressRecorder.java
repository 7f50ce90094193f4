/*
 * Draws a round hold-to-record button made of several layers: a filled circle with a label, a rim,
 * a progress arc, a circle behind the button that swells with the smoothed microphone level, and
 * timer or instruction text above. The progress arc sweeps clockwise from the top over a 30-second
 * limit. Touches pass through onTouch, which stores whether the finger is inside the filled circle
 * before forwarding the event. startRecord only begins spinning when that flag is set, so the
 * touch must reach onTouch first. While spinning, each onDraw calls scheduleRedraw, which
 * recomputes progress and a pulsing alpha from the start time and posts the next frame, until
 * stopSpinning clears the flag. Paints and geometry are set in onSizeChanged, so drawing positions
 * hold only after the first layout.
 */
package com.zalrebex.vauxtalk.extended;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrebex.vauxtalk.AppStyles;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ProgressRecorder extends View implements View.OnTouchListener {

    /**
     * Upper bound of one recording in milliseconds. scheduleRedraw maps elapsed time over it onto
     * a 0–360 degree sweep, so 15 000 ms elapsed draws half a ring.
     */
    private float MAX_RECORD_DURATION = (float) 30 * 1000; // 30 sec
    private float mVoiceDB = (float) 0.0;
    /**
     * Recent voice levels that getVoiceDB averages to smooth the swelling circle. Trimming happens
     * before each add, so the list settles at BUFFER_SIZE + 1 entries, which is nine with the
     * value 8.
     */
    private List<Float> buffer = new ArrayList<>();
    private int BUFFER_SIZE = 8;

    private int INFO_TOP_MARGIN;
    /**
     * Side length in pixels of the filled button circle, converted from 120 by
     * AppUtils.applyDimensionPx in the constructor. Every rectangle in setupBounds is offset from
     * it.
     */
    private int INNER_CIRCLES_SIZE;
    private float INFO_TEXT_MARGIN;
    private int TIMER_TOP_MARGIN;

    private int layoutHeight = 0;
    private int layoutWidth = 0;
    private int fullRadius = 100;
    private int circleRadius = 80;
    private float barLength = 60;
    private int barWidth = 20;
    private int rimWidth = 20;
    private int textSize = 20;
    private int infoTextSize = 19;
    private float contourSize = 0;
    private int padding = 0;
    private int paddingTop = padding;
    private int paddingBottom = padding;
    private int paddingLeft = padding;
    private int paddingRight = padding;
    private int barColor = -1442840576;
    private int contourColor = 0;
    private int circleColor = 0;
    private int circleColor2 = 65280;
    private int rimColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private int infoTextColor = Color.BLACK;
    private int textColor2 = Color.BLACK;
    private Paint barPaint = new Paint();
    private Paint circlePaint = new Paint();
    private Paint circlePaint2 = new Paint();
    private Paint rimPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint infoTextPaint = new Paint();
    private Paint textPaint2 = new Paint();
    private Paint contourPaint = new Paint();
    private RectF innerCircleBounds = new RectF();
    private RectF innerCircleBounds2 = new RectF();
    private RectF circleBounds = new RectF();
    private float spinSpeed = 2;
    private int delayMillis = 30;
    /**
     * Sweep of the progress arc in degrees, drawn clockwise from the top. 360 is a full ring, and
     * scheduleRedraw ends the recording once progress passes it.
     */
    private float progress = 0.0F;
    boolean isSpinning;
    /**
     * True when the latest touch fell inside innerCircleBounds. It picks the button colour and
     * label, and it gates startRecord.
     */
    private boolean isRecord;
    /**
     * Progress saved by startSpinning before it zeroes the arc, and restored by stopRecord.
     */
    private int cachedProgress;
    private long duration;
    /**
     * Bounds of the current timing interval. resetDuration turns their difference into timespend
     * and then moves both to now.
     */
    Long starttime = System.currentTimeMillis();
    Long endtime = System.currentTimeMillis();
    private String time;
    private String timer;
    private float START_X = (float) 0.0;
    private float START_Y = (float) 0.0;
    /**
     * Pulse alpha from progresser, reused by initCircleColor so that a colour change while
     * spinning keeps the current fade.
     */
    private int alpha = 1;
    private String text = "";
    private String mtimerText = "0:00";
    private String[] splitText = new String[0];
    private String[] splitInfoText = new String[0];
    private String RECORD = "Record";
    private String CANCEL = "Cancel";
    private String SEND = "Send";
    private String infotext = "Hold and talk. Release to send.";
    private MediaRecorder mMediaRecorder;
    OnTouchListener onTouchListener = null;
    private Context context;
    /**
     * Length in milliseconds of the last finished recording, read through getDuration. It is
     * zeroed when a new recording starts.
     */
    long timespend = 0;

    /**
     * UP and DOWN follow stopRecord and startRecord, marking the finger lifted or pressed.
     * FIRST_DOWN is set only when the press began inside the circle, and it lets moveStateDrawing
     * restyle the button.
     */
    private boolean UP = false;
    private boolean DOWN = false;
    private boolean FIRST_DOWN = false;

    public ProgressRecorder(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        INNER_CIRCLES_SIZE = AppUtils.applyDimensionPx(120.0F, context.getResources());
        TIMER_TOP_MARGIN = AppUtils.applyDimensionPx(25.0F, context.getResources());
        INFO_TEXT_MARGIN = AppUtils.applyDimensionPx(5.0F, context.getResources());

        RECORD = context.getResources().getString(R.string.record_record);
        CANCEL = context.getResources().getString(R.string.record_cancel);
        SEND = context.getResources().getString(R.string.record_send);

        // The styled attributes are read after the labels load; parseAttributes recycles the array
        // once it is done.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, AppStyles.Styles.ProgressRecorder);
        parseAttributes(attributes);
    }

    /**
     * Converts an arc angle back to a time on the same scale as maxduration; 180 degrees of a 30
     * 000 ms limit gives 15 000.
     */
    private float currentduration(float time, float maxduration) {
        return time * maxduration / 360;
    }

    /**
     * Styles the button by finger position. Inside the circle it keeps circleColor and shows SEND
     * while pressed, or RECORD once UP is set. Outside it turns red and shows CANCEL. While
     * spinning the pulse alpha is kept instead of full opacity.
     */
    private void initCircleColor() {
        if (isRecord) {
            circlePaint.setColor(circleColor);
            if (isSpinning) {
                circlePaint.setAlpha(alpha);
                setText(SEND);
            } else {
                circlePaint.setAlpha(255);
                if (UP) {
                    setText(RECORD);
                } else {
                    setText(SEND);
                }
            }
        } else {
            circlePaint.setColor(Color.parseColor("#ff4c4c"));
            if (isSpinning) {
                circlePaint.setAlpha(alpha);

            } else {
                circlePaint.setAlpha(255);
            }

            setText(CANCEL);
        }
    }

    /**
     * Reads attributes by fixed index, using each field's current value as the default, and turns
     * a negative delay into 10 ms. recycle must stay last, because the array cannot be read after
     * it.
     */
    private void parseAttributes(TypedArray attributes) {
        barWidth = (int) attributes.getDimension(13, barWidth);
        rimWidth = (int) attributes.getDimension(8, rimWidth);
        spinSpeed = attributes.getDimension(9, spinSpeed);
        barLength = attributes.getDimension(14, barLength);
        delayMillis = attributes.getInteger(10, delayMillis);
        if (delayMillis < 0) {
            delayMillis = 10;
        }

        if (attributes.hasValue(0)) {
            setText(attributes.getString(0));
        }

        if (attributes.hasValue(1)) {
            setInfoText(attributes.getString(1));
        }

        barColor = attributes.getColor(6, barColor);
        textColor = attributes.getColor(2, textColor);
        textColor2 = attributes.getColor(3, textColor2);
        rimColor = attributes.getColor(7, rimColor);
        circleColor = attributes.getColor(11, circleColor);
        contourColor = attributes.getColor(15, contourColor);
        textSize = (int) attributes.getDimension(4, textSize);
        infoTextSize = (int) attributes.getDimension(5, infoTextSize);
        contourSize = attributes.getDimension(16, contourSize);

        attributes.recycle();
    }

    /**
     * Derives the pulse alpha as a triangle wave with a two-second period: at 0 ms |0 - 1| gives
     * 255, at 1000 ms it reaches 0, and at 2000 ms it is 255 again. Returns elapsed time as
     * degrees; for example, 7500 of 30 000 ms gives 90.
     */
    private float progresser(float mtime, float duration) {
        alpha = (int) (Math.abs(((mtime / 1000) % 2) - 1) * 255);
        circlePaint.setAlpha(alpha);
        barPaint.setAlpha(alpha);
        return 360 * mtime / duration;
    }

    /**
     * Closes the interval by storing endtime minus starttime into timespend, then restarts both at
     * now. stopSpinning sets endtime first, so the stored value is the recording length. Called
     * with no stop in between, it stores roughly zero.
     */
    private void resetDuration() {
        timespend = endtime - starttime;
        starttime = System.currentTimeMillis();
        endtime = System.currentTimeMillis();
    }

    /**
     * One animation step, run from onDraw while spinning. It updates the arc from elapsed time and
     * ends the recording past a full turn. It then grows the voice circle outward on every side by
     * the averaged level and schedules the next onDraw after delayMillis, which keeps the loop
     * going.
     */
    private void scheduleRedraw() {
        progress = progresser((float) (System.currentTimeMillis() - starttime), MAX_RECORD_DURATION);
        if (progress > 360) {
            circlePaint.setAlpha(255);
            barPaint.setAlpha(255);
            setText(RECORD);
            stopSpinning();
        }

        mVoiceDB = getVoiceDB();
        innerCircleBounds2.set(START_X + barWidth * 1.5F - mVoiceDB,
                START_Y + barWidth * 1.5F - mVoiceDB,
                START_X + INNER_CIRCLES_SIZE + barWidth * 1.5F + mVoiceDB,
                START_Y + INNER_CIRCLES_SIZE + barWidth * 1.5F + mVoiceDB);

        postInvalidateDelayed(delayMillis);
    }

    /**
     * Centres a square of INNER_CIRCLES_SIZE plus three bar widths horizontally, and vertically
     * with room for two text lines above it. Example: width 400, size 120 and bar 20 give START_X
     * = (400 - 120 - 60) / 2 = 110.
     */
    private void setupBounds() {
        int minValue = Math.min(layoutWidth, layoutHeight);
        int xScale = layoutWidth - minValue;
        int yScale = layoutHeight - minValue;

        paddingTop = getPaddingTop() + (yScale / 2);
        paddingBottom = getPaddingBottom() + (yScale / 2);
        paddingLeft = getPaddingLeft() + (xScale / 2);
        paddingRight = getPaddingRight() + (xScale / 2);

        int width = INNER_CIRCLES_SIZE;
        int height = INNER_CIRCLES_SIZE;

        START_X = Math.abs((getWidth() - INNER_CIRCLES_SIZE - barWidth * 3.0F));
        START_X /= 2.0F;
        // ascent is negative, so subtracting twice its value adds the height of two text lines to
        // the block being centred.
        START_Y = Math.abs((getHeight() - INNER_CIRCLES_SIZE - barWidth * 3.0F - textPaint2.ascent() * 2.0F));
        START_Y /= 2.0F;

        TIMER_TOP_MARGIN = (int) (textPaint.descent() - textPaint.ascent() + START_Y);
        TIMER_TOP_MARGIN = (int) (TIMER_TOP_MARGIN / 2.0F);

        INFO_TOP_MARGIN = (int) (infoTextPaint.descent() - infoTextPaint.ascent() + START_Y / 2.0F);

        innerCircleBounds = new RectF(START_X + barWidth * 1.5F,
                START_Y + barWidth * 1.5F,
                START_X + width + barWidth * 1.5F,
                START_Y + height + barWidth * 1.5F);
        // The voice circle starts at the filled circle's size; scheduleRedraw and
        // incrementProgress enlarge it from there.
        innerCircleBounds2 = new RectF(START_X + barWidth * 1.5F,
                START_Y + barWidth * 1.5F,
                START_X + width + barWidth * 1.5F,
                START_Y + height + barWidth * 1.5F);

        // These bounds sit half a bar width outside the filled circle, so a stroke of barWidth
        // centred on them begins exactly at the circle's edge.
        circleBounds = new RectF(START_X + barWidth,
                START_Y + barWidth,
                START_X + width + barWidth * 2,
                START_Y + height + barWidth * 2);

        fullRadius = (width - paddingRight - barWidth) / 2;

        circleRadius = fullRadius - barWidth + 1;
    }

    /**
     * Applies the configured colours, widths and text sizes to the paints. It must run before
     * setupBounds, which reads text metrics from these paints.
     */
    private void setupPaints() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Style.FILL);

        circlePaint2.setColor(Color.parseColor("#F9C5A6"));
        circlePaint2.setAntiAlias(true);
        circlePaint2.setStyle(Style.FILL);

        textPaint.setColor(textColor);
        textPaint.setStyle(Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        infoTextPaint.setColor(infoTextColor);
        infoTextPaint.setStyle(Style.FILL);
        infoTextPaint.setAntiAlias(true);
        infoTextPaint.setTextSize(infoTextSize);

        textPaint2.setColor(textColor2);
        textPaint2.setStyle(Style.FILL);
        textPaint2.setAntiAlias(true);
        textPaint2.setTextSize(textSize);

        contourPaint.setColor(contourColor);
        contourPaint.setAntiAlias(true);
        contourPaint.setStyle(Style.STROKE);
        contourPaint.setStrokeWidth(contourSize);
    }

    public int getBarColor() {
        return barColor;
    }

    public float getBarLength() {
        return barLength;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public int getContourColor() {
        return contourColor;
    }

    public float getContourSize() {
        return contourSize;
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    /**
     * Returns the length of the last finished recording in milliseconds, not the live elapsed
     * time.
     */
    public long getDuration() {
        return timespend;
    }

    /**
     * The padding getters return this class's fields, set by setupBounds and the setters below,
     * instead of the padding View keeps.
     */
    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    public int getProgress() {
        return (int) progress;
    }

    public int getRimColor() {
        return rimColor;
    }

    public Shader getRimShader() {
        return rimPaint.getShader();
    }

    public int getRimWidth() {
        return rimWidth;
    }

    public float getSpinSpeed() {
        return spinSpeed;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }


    /**
     * Fetches the recorder from the NotificationController instance on every call, replacing
     * anything given to setMediaRecorder. It converts the recorder's smoothed amplitude to a level
     * and returns the mean of the buffered levels. On the first call the mean is just the new
     * value.
     */
    public float getVoiceDB() {
        mMediaRecorder = ((NotificationController) NotificationController.getInstance2()).getDataProvider().getRecorder();

        if (buffer.size() > BUFFER_SIZE) {
            buffer.remove(0);
        }

        buffer.add(AppUtils.amplitudeToLevel(AppUtils.getSmoothedAmplitude(mMediaRecorder)));

        float sum = (float) 0;
        for (Float i : buffer) {
            sum += i;
        }

        return sum / (float) buffer.size();
    }

    public void incrementProgress() {
        incrementProgress(1.0f, 0.0f);
    }

    /**
     * Grows the voice circle by change on each side and advances the arc by step degrees, wrapping
     * above 360: 359 plus 2 becomes 1. It clears isSpinning, which ends the timed redraw loop.
     */
    public void incrementProgress(float step, float change) {
        innerCircleBounds2 = new RectF(START_X + barWidth * 1.5F - change,
                START_Y + barWidth * 1.5F - change,
                START_X + INNER_CIRCLES_SIZE + barWidth * 1.5F + change,
                START_Y + INNER_CIRCLES_SIZE + barWidth * 1.5F + change);

        isSpinning = false;
        progress += step;
        if (progress > 360) {
            progress %= 360;
        }
        postInvalidate();

    }

    public boolean isRecord() {
        return isRecord;
    }

    public boolean isSpinning() {
        return isSpinning;
    }

    /**
     * Restyles the button only after a press that began inside the circle. While spinning, the
     * redraw loop already repaints, so an invalidate is posted only when idle.
     */
    public void moveStateDrawing() {
        if (FIRST_DOWN) initCircleColor();
        if (!isSpinning) {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When idle, the voice circle shrinks back to the button's size so no stale level shows.
        if (!isSpinning) {
            innerCircleBounds2.set(START_X + barWidth * 1.5F,
                    START_Y + barWidth * 1.5F,
                    START_X + INNER_CIRCLES_SIZE + barWidth * 1.5F,
                    START_Y + INNER_CIRCLES_SIZE + barWidth * 1.5F);
        }

        // A start of 360 with a sweep of 360 paints a full oval. Layers go back to front: voice
        // circle, button, rim, then the progress arc starting at -90, which is the top.
        canvas.drawArc(innerCircleBounds2, 360, 360, false, circlePaint2);
        canvas.drawArc(innerCircleBounds, 360, 360, false, circlePaint);
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
        canvas.drawArc(circleBounds, -90, progress, false, barPaint);

        // Half the text's full height minus its descent; adding this to the circle's centre puts
        // the glyphs' vertical middle on that centre.
        float textHeight = (textPaint.descent() - textPaint.ascent()) / 2;
        textHeight = textHeight - textPaint.descent();


        for (String s : splitText) {
            float textWidth = textPaint.measureText(s);
            canvas.drawText(s, (getWidth() / 2) - textWidth / 2, circleBounds.centerY() + textHeight, textPaint);
        }

        // Whole seconds since the start, padded to two digits: 7 s gives "0:07" and 12 s gives
        // "0:12". When idle, the last value is kept until progress returns to zero, which resets
        // it to "0:00".
        if (isSpinning) {
            duration = (System.currentTimeMillis() - starttime) / 1000;
            time = String.valueOf(duration);
            timer = (String.valueOf(duration).length() > 1) ? "0:" + time : "0:0" + time;
        } else {
            if (progress <= 0) {
                timer = "0:00";
            }
        }
        // The timer turns red from 25 seconds while the finger is still down, as the 30-second
        // limit nears.
        if (duration >= 25 && DOWN) {
            textPaint2.setColor(Color.RED);
        } else {
            textPaint2.setColor(Color.BLACK);
        }

        if (isSpinning) {
            canvas.drawText(timer, (getWidth() / 2) - textPaint2.measureText(timer) / 2,
                    START_Y / 2.0F + 0.0F + (-textPaint2.ascent() - textPaint2.descent())
                            - infoTextPaint.ascent() * 0.0F + textPaint2.ascent() - INFO_TEXT_MARGIN / 2.0F,
                    textPaint2);
            canvas.drawText(infotext, (getWidth() / 2) - infoTextPaint.measureText(infotext) / 2,
                    START_Y / 2.0F + 0.0F + (-textPaint2.ascent() - textPaint2.descent())
                            - infoTextPaint.ascent() * 1.0F + textPaint2.ascent() + INFO_TEXT_MARGIN / 2.0F,
                    infoTextPaint);
        } else {
            // If the limit has stopped the recording while the finger is still held, the timer and
            // instruction keep showing instead of the idle text.
            if (duration >= 25 && DOWN) {
                canvas.drawText(timer, (getWidth() / 2) - textPaint2.measureText(timer) / 2,
                        START_Y / 2.0F + 0.0F + (-textPaint2.ascent() - textPaint2.descent())
                                - infoTextPaint.ascent() * 0.0F + textPaint2.ascent() - INFO_TEXT_MARGIN / 2.0F,
                        textPaint2);
                canvas.drawText(infotext, (getWidth() / 2) - infoTextPaint.measureText(infotext) / 2,
                        START_Y / 2.0F + 0.0F + (-textPaint2.ascent() - textPaint2.descent())
                                - infoTextPaint.ascent() * 1.0F + textPaint2.ascent() + INFO_TEXT_MARGIN / 2.0F, infoTextPaint);
            } else {
                // Idle instruction lines are stacked by the info font's ascent. With two or more
                // lines, the first moves up and the later ones move down by half INFO_TEXT_MARGIN,
                // opening a gap between them.
                for (int i = 0; i < splitInfoText.length; i++) {
                    float textWidth = infoTextPaint.measureText(splitInfoText[i]);
                    float yOffset;
                    yOffset = -infoTextPaint.ascent() - infoTextPaint.descent() + 0.0F - infoTextPaint.ascent() * i;
                    if (splitInfoText.length == 1) {
                        canvas.drawText(splitInfoText[i], (getWidth() / 2) - textWidth / 2, yOffset + START_Y / 2.0F + infoTextPaint.ascent() / 2.0F, infoTextPaint);
                    } else {
                        if (i == 0) {
                            yOffset = yOffset - INFO_TEXT_MARGIN / 2.0F;
                        } else {
                            yOffset = yOffset + INFO_TEXT_MARGIN / 2.0F;
                        }
                        canvas.drawText(splitInfoText[i], (getWidth() / 2) - textWidth / 2, yOffset + START_Y / 2.0F + infoTextPaint.ascent(), infoTextPaint);
                    }
                }
            }
        }

        // Continues the animation loop; scheduleRedraw posts the next frame.
        if (isSpinning) {
            scheduleRedraw();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        // Paints are set before bounds because setupBounds reads text metrics from them.
        super.onSizeChanged(width, height, oldW, oldH);
        layoutWidth = width;
        layoutHeight = height;
        setupPaints();
        setupBounds();
        invalidate();
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Stores whether the touch is inside the filled circle before forwarding the event, so the
        // outer listener and later startRecord or moveStateDrawing calls see the current position.
        // The event is always consumed.
        isRecord = innerCircleBounds.contains(event.getX(), event.getY());

        if (onTouchListener != null) {
            onTouchListener.onTouch(v, event);
        }

        switch (event.getAction()) {
            default:
        }

        return true;
    }

    public void resetCount() {
        // Empties the arc and restores the idle label; startSpinning calls this before timing
        // begins.
        progress = 0.0F;
        setText(RECORD);
        invalidate();
    }

    public void setBarColor(final int barColor) {
        this.barColor = barColor;
        if (barPaint != null) {
            barPaint.setColor(this.barColor);
        }
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public void setBarWidth(final int barWidth) {
        this.barWidth = barWidth;
        if (barPaint != null) {
            barPaint.setStrokeWidth(this.barWidth);
        }
    }

    public void setButtonAlpha(int value) {
        circlePaint.setAlpha(value);
        invalidate();
    }

    public void setCircleColor(final int circleColor) {
        this.circleColor = circleColor;
        if (circlePaint != null) {
            circlePaint.setColor(this.circleColor);
        }
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setContourColor(final int contourColor) {
        this.contourColor = contourColor;
        if (contourPaint != null) {
            contourPaint.setColor(this.contourColor);
        }
    }

    public void setContourSize(final float contourSize) {
        this.contourSize = contourSize;
        if (contourPaint != null) {
            contourPaint.setStrokeWidth(this.contourSize);
        }
    }

    public void setDelayMillis(final int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setInfoText(String infotext) {
        this.infotext = infotext;
        // Splits on newlines so that onDraw can lay the instruction out line by line.
        splitInfoText = this.infotext.split("\n");
    }

    public void setIsRecord(boolean isRecord) {
        this.isRecord = isRecord;
    }

    public void setMediaRecorder(MediaRecorder mediaRecorder) {
        this.mMediaRecorder = mediaRecorder;
    }


    public void setPaddingBottom(final int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(final int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(final int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingTop(final int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setProgress(final int i) {
        // Also clears isSpinning, which ends any running animation.
        isSpinning = false;
        progress = i;
        postInvalidate();
    }

    public void setRimColor(final int rimColor) {
        this.rimColor = rimColor;
        if (rimPaint != null) {
            rimPaint.setColor(this.rimColor);
        }
    }

    public void setRimShader(final Shader shader) {
        this.rimPaint.setShader(shader);
    }

    public void setRimWidth(final int rimWidth) {
        this.rimWidth = rimWidth;
        if (rimPaint != null) {
            rimPaint.setStrokeWidth(this.rimWidth);
        }
    }

    public void setSpinSpeed(final float spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public void setText(final String text) {
        this.text = text;
        // Splits on newlines; onDraw draws each piece at the circle's centre.
        splitText = this.text.split("\n");
    }

    public void setTextColor(final int textColor) {
        this.textColor = textColor;
        if (textPaint != null) {
            textPaint.setColor(this.textColor);
        }
    }

    public void setTextSize(final int textSize) {
        this.textSize = textSize;
        if (textPaint != null) {
            textPaint.setTextSize(this.textSize);
        }
    }

    public void setTimerText(String str) {
        this.mtimerText = str;
    }

    public void setTouchListener(OnTouchListener listener) {
        this.onTouchListener = listener;
        // Installs this view as its own touch listener, wrapping the given listener so isRecord
        // updates first; null removes both.
        setOnTouchListener(listener == null ? null : this);
    }

    public void startRecord() {
        // Switches the instruction to the pressed text and marks the finger down. Spinning starts
        // only if onTouch placed the press inside the circle.
        String infoTextYes = context.getResources().getString(R.string.record_infotext_pressed);
        infotext = infoTextYes;
        setInfoText(context.getResources().getString(R.string.record_infotext_pressed));

        this.UP = false;
        this.DOWN = true;
        if (isRecord) {
            this.FIRST_DOWN = true;
            startSpinning();
        }
    }

    public void startSpinning() {
        // Saves the arc before resetCount zeroes it, so stopRecord can put it back. It then
        // restarts the timing interval and begins the redraw loop.
        duration = (long) 0;
        resetDuration();
        cachedProgress = getProgress();
        resetCount();
        isSpinning = true;
        timespend = 0;

        postInvalidate();
    }

    public void stopRecord() {
        // Switches to the idle instruction and clears the press flags. It stops timing first so
        // timespend holds this recording's length, then restores the saved arc, label and colour.
        // After an automatic stop at the limit, stopSpinning is skipped.
        String infoTextNo = context.getResources().getString(R.string.record_infotext_nopress);
        infotext = infoTextNo;
        setInfoText(context.getResources().getString(R.string.record_infotext_nopress));

        this.DOWN = false;
        this.UP = true;
        this.FIRST_DOWN = false;


        if (isSpinning) {
            stopSpinning();
        }
        setProgress(cachedProgress);
        setText(RECORD);
        circlePaint.setColor(circleColor);
        invalidate();

    }

    public void stopSpinning() {
        // Forces full opacity to end the pulse, records the end time and closes the interval into
        // timespend.
        circlePaint.setAlpha(255);
        barPaint.setAlpha(255);
        isSpinning = false;
        endtime = System.currentTimeMillis();
        postInvalidate();
        resetDuration();
    }
}
