package com.zalrebex.vauxtalk.screens.sms;

/**
 * The smileys tab of the chat's emotions panel: the smiley grid with its backspace button.
 */
public class SmileTabFragment extends SmileGridFragment {
}
