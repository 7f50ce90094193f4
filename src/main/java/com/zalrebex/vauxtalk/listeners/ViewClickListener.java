/*
 * Pair of callbacks that report a click and a long click on an indexed View.
 */
package com.zalrebex.vauxtalk.listeners;

import android.view.View;

public interface ViewClickListener {

    void onItemClick(View view, int viewIndex);

    void onItemLongClick(View view, int viewIndex);
}
