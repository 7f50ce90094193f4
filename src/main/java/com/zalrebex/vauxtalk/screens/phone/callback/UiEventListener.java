/*
 * Callback contract through which implementers receive UI event arguments to handle.
 */
package com.zalrebex.vauxtalk.screens.phone.callback;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

public interface UiEventListener {

    void handleUiEvent(ZangiUIEventArgs eventArgs);
}
