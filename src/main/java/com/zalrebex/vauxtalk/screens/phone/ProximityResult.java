/*
 * Holds a list of ProximityPoints already sorted by distance together with the origin they were
 * measured from, and exposes the nearest, second-nearest and farthest entries. Those three are
 * copied from the list when the object is built, so later changes to the list do not update them.
 */
package com.zalrebex.vauxtalk.screens.phone;

import java.util.ArrayList;

public class ProximityResult {
    ArrayList<ProximityPoint> points;

    public ProximityPoint getFirst() {
        return first;
    }

    public void setFirst(ProximityPoint first) {
        this.first = first;
    }

    public ProximityPoint getSecond() {
        return second;
    }

    public void setSecond(ProximityPoint second) {
        this.second = second;
    }

    ProximityPoint first;
    ProximityPoint second;
    ProximityPoint last;
    ProximityPoint origin;

    /**
     * The list needs at least two points, since index 1 is read; with exactly two, second and last
     * are the same point.
     */
    public ProximityResult(ArrayList<ProximityPoint> points, ProximityPoint origin) {
        this.points = points;
        this.origin = origin;
        setFirst(points.get(0));
        setSecond(points.get(1));
        setLast(points.get(points.size() - 1));
    }

    public void setLast(ProximityPoint last) {
        this.last = last;
    }
}
