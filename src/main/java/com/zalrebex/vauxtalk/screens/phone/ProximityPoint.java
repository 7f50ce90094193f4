/*
 * Point of the swipe-answer control tagged with the CallSignal it stands for, ordered by its
 * distance so a list of points can be sorted nearest first. Distance is not set by the
 * constructor; callers fill it in before sorting.
 */
package com.zalrebex.vauxtalk.screens.phone;

import com.zalrebex.vauxtalk.action.CallSignal;

public class ProximityPoint implements Comparable {
    public Double x;
    public Double y;
    public Double distance;
    public CallSignal manEnum;

    public ProximityPoint(Double x, Double y, CallSignal manEnum) {
        this.x = x;
        this.y = y;
        this.manEnum = manEnum;
    }

    public int compareDistance(ProximityPoint p) {

        // Both points must have a distance assigned; comparing with a null distance throws a
        // NullPointerException.
        return this.distance.compareTo(p.distance);
    }

    @Override
    public int compareTo(Object another) {
        // The raw Comparable interface is used, so the argument is cast and any non-ProximityPoint
        // throws ClassCastException.
        return this.compareDistance((ProximityPoint) another);
    }

    @Override
    public String toString() {
        return String.format("P.x = %s P.y = %s P.distanse = %s P.manEnum = %s", x, y, distance, manEnum.name());
    }
} ;
