/*
 * Callback for an action on a View, carrying a string key and a position.
 */
package com.zalrebex.vauxtalk.listeners;

import android.view.View;

public interface ViewActionListener {
    void onAction(View view, String idKey, int position);
}
