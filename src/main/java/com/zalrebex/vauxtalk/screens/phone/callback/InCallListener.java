/*
 * Callback contract with one method that implementers run to process an in-call event.
 */
package com.zalrebex.vauxtalk.screens.phone.callback;

public interface InCallListener {

    void processInCall();
}
