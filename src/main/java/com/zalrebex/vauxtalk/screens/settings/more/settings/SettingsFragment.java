package com.zalrebex.vauxtalk.screens.settings.more.settings;

/**
 * The settings opened from the chat list: the chat preferences (background, quick chat popup,
 * left-handed layout) under the general "Settings" title that BaseFragmentActivity gives this
 * class.
 */
public class SettingsFragment extends ChatSettingsFragment {
}
