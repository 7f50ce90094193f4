package com.zalrebex.vauxtalk.util;

import com.zalrebex.vauxtalk.screens.phone.ProximityPoint;

/**
 * Plane geometry of the incoming-call swipe control.
 */
public class GeometryUtils {

	public static Double distance(ProximityPoint a, ProximityPoint b) {
		return Math.hypot(a.x - b.x, a.y - b.y);
	}

	/**
	 * The line through (0, valueAtZero) and (range, valueAtRange), read at x: with range 100, 0
	 * and 136, x = 50 gives 68.
	 */
	public static float computeIntercept(float x, float range, float valueAtZero, float valueAtRange) {
		return valueAtZero + (valueAtRange - valueAtZero) * x / range;
	}

	/** Keeps a view of viewSize inside a container of containerSize: 0 to containerSize - viewSize. */
	public static float clampOffset(float desired, int viewSize, int containerSize) {
		return Math.max(0, Math.min(desired, containerSize - viewSize));
	}

	/**
	 * For the knob at origin and its two nearest targets a and b: the knob's distance d to the
	 * nearest one and the span between a and b, whose half is where the knob stands between both.
	 */
	public static Double[] computeTangentAndDistance(ProximityPoint origin, ProximityPoint a, ProximityPoint b, double d) {
		return new Double[]{d, distance(a, b)};
	}
}
