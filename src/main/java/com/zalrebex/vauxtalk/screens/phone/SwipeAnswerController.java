/*
 * Runs the swipe control of the incoming-call screen: a draggable knob with a pulsing heartbeat
 * sits at the top centre of a container and can be dragged towards the decline, accept or message
 * targets. start() waits for layout, then starts the looping heartbeat and installs the touch
 * handler. Each move recomputes distances from the knob to every target and to its home spot,
 * picks currentAction from the nearest one, and updates the icon rotation, background colour and
 * icon alphas from that. On release the knob animates to the nearest point and the callback
 * receives currentAction once the animation ends.
 */
package com.zalrebex.vauxtalk.screens.phone;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.action.CallSignal;
import com.zalrebex.vauxtalk.listeners.ResultListener;
import com.zalrebex.vauxtalk.util.GeometryUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drives the swipe control (decline / accept / message) of the call answer screen.
 */

public class SwipeAnswerController {
    private static final String TAG = SwipeAnswerController.class.getCanonicalName();

    private View container;
    private View heartBeat;
    private View decline;
    private View accept;
    private View message;

    private View heartBeatRing1;
    private View heartBeatRing2;

    private ImageView translateButtonPrimary;
    private ImageView translateButtonSecondary;
    private ImageView backgroundColour;

    /**
     * Difference between the knob's position and the raw finger position at touch-down, added back
     * on each move so the knob keeps its offset from the finger instead of jumping under it.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    private ResultListener callback;
    /**
     * Set by updateState and read by the rotation, colour and alpha updates and by the release
     * callback, so updateState must run before those are used.
     */
    private CallSignal currentAction;

    /**
     * Kept so a second startHeartBeat call can see the animation is running, and so the end
     * listener can restart the same set.
     */
    private AnimatorSet heartBeatAnimator;

    public SwipeAnswerController(View swipeAnswerContainer, ResultListener callback){
        this.callback = callback;
        this.container = swipeAnswerContainer.findViewById(R.id.container_view);
        heartBeat = swipeAnswerContainer.findViewById(R.id.heart_beat);
        decline = swipeAnswerContainer.findViewById(R.id.decline);
        accept = swipeAnswerContainer.findViewById(R.id.accept);
        message = swipeAnswerContainer.findViewById(R.id.message);

        heartBeatRing1 = swipeAnswerContainer.findViewById(R.id.heart_beat_1);
        heartBeatRing2 = swipeAnswerContainer.findViewById(R.id.heart_beat_2);

        translateButtonPrimary = (ImageView) swipeAnswerContainer.findViewById(R.id.translate_btn_1);
        translateButtonSecondary = (ImageView) swipeAnswerContainer.findViewById(R.id.translate_btn_2);
        backgroundColour = (ImageView) swipeAnswerContainer.findViewById(R.id.background_colour);

        // The knob stays hidden until startHeartBeat positions it and makes it visible.
        heartBeat.setVisibility(View.INVISIBLE);
    }

    /**
     * Scales X and Y together so the ring grows uniformly.
     */
    private ObjectAnimator createScaleAnimator(View target, float initialScale, float finalScale, long duration){
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", initialScale, finalScale);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", initialScale, finalScale);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY);
        objectAnimator.setDuration(duration);
        return objectAnimator;
    }

    private void updateRotation(float distance, float proximityMin, float proximityValue, float radiusMax) {
        // The rotation is radiusMax minus the intercept from GeometryUtils, 136 degrees at most as
        // called from updateState.
        float rotationAngle = radiusMax - GeometryUtils.computeIntercept(distance, proximityMin, proximityValue, radiusMax);

        // Only the decline action tilts the primary icon; any other action, or a non-positive
        // angle, resets it to upright.
        if(rotationAngle <= 0 || currentAction != CallSignal.DECLINE){
            translateButtonPrimary.setRotation(0);
            return;
        }

        translateButtonPrimary.setRotation(rotationAngle);
    }

    private void startHeartBeat(float minRatio,
                                float ratio1,
                                float ratio2,
                                float ratio3,
                                float ratio4,
                                long duration1,
                                long duration2,
                                long duration3) {
        int[] sizes = new int[]{container.getMeasuredWidth(), container.getMeasuredHeight()};
        // Centres the knob horizontally at the top of the container; a 400-wide container and a
        // 100-wide knob give x = (400 - 100) / 2 = 150. This matches the home point used in
        // computeTargets.
        moveView(heartBeat, (sizes[0] - heartBeat.getMeasuredWidth())/2, 0);

        Logger.d(TAG, "container_sizes w = " + sizes[0] + " h = " + sizes[1]);
        heartBeat.setVisibility(View.VISIBLE);

        // Repeated calls still re-centre and show the knob, but do not start a second animation
        // while one runs.
        if(heartBeatAnimator != null && heartBeatAnimator.isRunning())
            return;

        // First phase grows both rings from minRatio to ratio1 and ratio2 over duration1.
        ObjectAnimator heartBeatRing1ToRatio1 = createScaleAnimator(heartBeatRing1, minRatio, ratio1, duration1);
        ObjectAnimator heartBeatRing2ToRatio2 = createScaleAnimator(heartBeatRing2, minRatio, ratio2, duration1);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(heartBeatRing1ToRatio1, heartBeatRing2ToRatio2);

        ObjectAnimator heartBeatRing1ToRatio3 = createScaleAnimator(heartBeatRing1, ratio1, ratio3, duration2);
        // The second ring's second phase starts from ratio1, not ratio2; with the values from
        // start() both are 1.125, so the ring does not jump.
        ObjectAnimator heartBeatRing2ToRatio4 = createScaleAnimator(heartBeatRing2, ratio1, ratio4, duration2);
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(heartBeatRing1ToRatio3, heartBeatRing2ToRatio4);


        // Third phase shrinks both rings back to minRatio over duration3, ready for the next loop.
        ObjectAnimator heartBeatRing1ToMinRatio = createScaleAnimator(heartBeatRing1, ratio3, minRatio, duration3);
        ObjectAnimator heartBeatRing2ToMinRatio = createScaleAnimator(heartBeatRing2, ratio4, minRatio, duration3);
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(heartBeatRing1ToMinRatio, heartBeatRing2ToMinRatio);

        heartBeatAnimator = new AnimatorSet();
        // The three phases run one after another; with the values from start() one beat lasts 300
        // + 300 + 1000 = 1600 ms.
        heartBeatAnimator.playSequentially(animatorSet1, animatorSet2, animatorSet3);
        heartBeatAnimator.addListener(heartBeatListener);
        heartBeatAnimator.start();
    }

    /**
     * Restarting in onAnimationEnd loops the beat for as long as the knob is attached to a window.
     */
    private Animator.AnimatorListener heartBeatListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (heartBeat.getWindowToken() != null)
                heartBeatAnimator.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Snaps the knob to the nearest point at the moment of release, which can be a call target or
     * the knob's home spot.
     */
    private void animateBack(final View view) {
        ProximityResult result = computeTargets();
        float x = result.getFirst().x.floatValue();
        float y = result.getFirst().y.floatValue();

        AnimatorSet animatorSet = new AnimatorSet();

        // Both axes animate together from the knob's current x and y to the target's coordinates.
        ObjectAnimator xTranslation = ObjectAnimator.ofFloat(view, "translationX", view.getX(), x);
        ObjectAnimator yTranslation = ObjectAnimator.ofFloat(view, "translationY", view.getY(), y);
        animatorSet.playTogether(xTranslation, yTranslation);
                // The interpolator is used only to call updateState on every frame so colour,
                // rotation and alpha follow the knob during the snap; returning the input
                // unchanged keeps the motion linear.
                animatorSet.setInterpolator(new Interpolator() {

            @Override
            public float getInterpolation(float input) {
                updateState();
                return input;
            }
        });
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // State is recomputed at the final position before the result is reported, so the
                // callback receives the action nearest to where the knob came to rest, which may
                // be CONTAINER.
                updateState();
                callback.onResult(currentAction);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The snap lasts 150 ms.
        animatorSet.setDuration(150);
        animatorSet.start();
    }

    private void moveView(View touchedView, float x, float y){

        touchedView.setTranslationX(x);
        touchedView.setTranslationY(y);
    }

    private void updateAlpha(Double[] distanceAndTangent) {
        // alpha0 is the absolute value of one minus the GeometryUtils intercept for the distance
        // and half the tangent value, with an output range of 0 to 1.
        float alpha0 = Math.abs(1 - GeometryUtils.computeIntercept(distanceAndTangent[0].floatValue(), distanceAndTangent[1].floatValue() / 2.0f, 0, 1f));
        float primary = 0;
        float secondary = 0;
        boolean isMessageAction = currentAction == CallSignal.MESSAGE;

        // Only the message action cross-fades the two icons: alpha0 of 0.25 gives primary 0.75 and
        // secondary 0.25. Any other action shows the primary icon fully and hides the secondary
        // one.
        if(isMessageAction){
            primary = 1f - alpha0;
            secondary = alpha0;
        }else{
            primary = 1f;
        }

        translateButtonPrimary.setAlpha(primary);
        translateButtonSecondary.setAlpha(secondary);
    }

    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            // The offset is recorded on touch-down so ACTION_MOVE can place the knob relative to
            // where the finger first landed.
            case MotionEvent.ACTION_DOWN:
                dragOffsetX = heartBeat.getX() - event.getRawX();
                dragOffsetY = heartBeat.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float desiredX = event.getRawX() + dragOffsetX;
                float desiredY = event.getRawY() + dragOffsetY;

                // Each axis goes through GeometryUtils.clampOffset with the knob size and the
                // container size before the knob is moved.
                float x = GeometryUtils.clampOffset(desiredX, heartBeat.getMeasuredWidth(), container.getMeasuredWidth());
                float y = GeometryUtils.clampOffset(desiredY, heartBeat.getMeasuredHeight(), container.getMeasuredHeight());
                moveView(heartBeat, x, y);
                updateState();
                break;
            // Releasing or cancelling the touch hands control to animateBack, which reports the
            // chosen action when the snap ends.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animateBack(heartBeat);
                break;
        }

        // Returning true for every event, including ACTION_DOWN, keeps the MOVE and UP events of
        // the gesture coming to this handler.
        return true;
    }

    private void updateState() {
        ProximityResult result = computeTargets();
        ProximityPoint origin = result.origin;
        // The list is sorted nearest first, so this minimum is the first point's distance.
        double distance = Math.min(result.getFirst().distance, result.getSecond().distance);

        // The action comes from whichever of the two nearest points is closer, with ties going to
        // the first.
        if (result.getSecond().distance < result.getFirst().distance)
            currentAction = result.getSecond().manEnum;
        else
            currentAction = result.getFirst().manEnum;

        // The GeometryUtils result is read as distance at index 0 and tangent at index 1, and half
        // the tangent is passed on as the proximity minimum.
        Double[] distanceAndTangent = GeometryUtils.computeTangentAndDistance(origin, result.getFirst(), result.getSecond(), distance);
        updateRotation(distanceAndTangent[0].floatValue(), distanceAndTangent[1].floatValue() / 2.0f, 0, 136f);
        updateColours(distanceAndTangent[0].floatValue(), distanceAndTangent[1].floatValue() / 2.0f, 0, 255);
        updateAlpha(distanceAndTangent);
    }

    private void updateColours(float distance, float proximityMin, float proximityValue, float colourMax) {
        // The colour level is colourMax minus the intercept, truncated to int; updateState passes
        // 255 as colourMax.
        int colourValue1 = (int)(colourMax - (int) GeometryUtils.computeIntercept(distance, proximityMin, proximityValue, colourMax));
        // The background must be a StateListDrawable, otherwise this cast throws.
        StateListDrawable listDrawable = (StateListDrawable) backgroundColour.getBackground();

        // A negative level is mirrored to its absolute value before choosing colours.
        if(colourValue1 < 0)
            colourValue1 = Math.abs(colourValue1);

        // The background is tinted by multiplying with the colour chosen for this level and
        // action, and the primary icon takes the alternate colour for the same pair.
        listDrawable.setColorFilter(ViewUtils.getColorForStyle(colourValue1, currentAction), PorterDuff.Mode.MULTIPLY);

        int altColor = ViewUtils.getAltColorForStyle(colourValue1, currentAction);
        translateButtonPrimary.setColorFilter(altColor);
    }

    private ProximityResult computeTargets() {
        // Each target's position is read from the view's current x and y every time, so the result
        // follows layout changes.
        ProximityPoint point_decline = new ProximityPoint(Float.valueOf(decline.getX()).doubleValue(), Float.valueOf(decline.getY()).doubleValue(), CallSignal.DECLINE);
        ProximityPoint point_accept = new ProximityPoint(Float.valueOf(accept.getX()).doubleValue(), Float.valueOf(accept.getY()).doubleValue(), CallSignal.ACCEPT);
        ProximityPoint point_message = new ProximityPoint(Float.valueOf(message.getX()).doubleValue(), Float.valueOf(message.getY()).doubleValue(), CallSignal.MESSAGE);
        ProximityPoint point_heartbeat = new ProximityPoint(Float.valueOf(heartBeat.getX()).doubleValue(), Float.valueOf(heartBeat.getY()).doubleValue(), CallSignal.HEART_BEAT);
        // The home point is where startHeartBeat places the knob: centred horizontally at y 0, so
        // with a 400-wide container and a 100-wide knob it is (150, 0).
        ProximityPoint point_container = new ProximityPoint(Double.valueOf(container.getMeasuredWidth()/2.0 - heartBeat.getMeasuredWidth()/2.0), Double.valueOf(0), CallSignal.CONTAINER);

        // Distances are measured from the knob's current position; the knob itself is kept as the
        // origin and not added to the sorted list.
        point_decline.distance = GeometryUtils.distance(point_heartbeat, point_decline);
        point_accept.distance = GeometryUtils.distance(point_heartbeat, point_accept);
        point_message.distance = GeometryUtils.distance(point_heartbeat, point_message);
        point_container.distance = GeometryUtils.distance(point_heartbeat, point_container);

        ArrayList<ProximityPoint> points = new ArrayList<>();

        points.add(point_decline);
        points.add(point_accept);
        points.add(point_message);
        points.add(point_container);

        // Sorting by distance puts the nearest of the four points first, which animateBack and
        // updateState rely on.
        Collections.sort(points);

        ProximityResult result = new ProximityResult(points, point_heartbeat);

        return result;
    }
    /**
     * Guards start() so the heartbeat and touch listener are installed only once per controller.
     */
    boolean started = false;
    public void start(){
        if(!started){
            started = true;
            // Posting to the container defers the work until after layout, when the measured sizes
            // used for centring and clamping are available.
            container.post(new Runnable() {
                @Override
                public void run() {
                    startHeartBeat(1f, 1.125f, 1.125f, 1.225f, 1.45f, 300, 300, 1000);
                    // Touch handling is enabled only after the knob has been placed and shown by
                    // startHeartBeat.
                    heartBeat.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return handleTouch(event);
                        }
                    });
                }
            });
        }
    }
}
