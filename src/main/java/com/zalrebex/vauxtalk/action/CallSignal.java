/*
 * Kinds of call signal, as five plain enum constants.
 */
package com.zalrebex.vauxtalk.action;

public enum CallSignal {
    DECLINE, ACCEPT, MESSAGE, HEART_BEAT, CONTAINER;
}
