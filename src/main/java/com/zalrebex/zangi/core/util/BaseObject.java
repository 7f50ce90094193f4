package com.zalrebex.zangi.core.util;

import java.util.Observable;

/**
 * Base of the signalling objects: observers registered with addObserver are told of each state
 * change.
 */
public abstract class BaseObject extends Observable {

    protected void onStateChanged(Object state) {
        setChanged();
        notifyObservers(state);
    }
}
