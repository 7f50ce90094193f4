/*
 * Callback contract handing a number to implementers for video call and video connection
 * processing.
 */
package com.zalrebex.vauxtalk.screens.phone.callback;

public interface VideoCallListener {

    void processVideoCall(String number);
    void processVideoCallConnection(String number);
}
