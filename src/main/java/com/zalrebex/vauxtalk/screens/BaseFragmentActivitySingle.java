/*
 * BaseFragmentActivity subclass that keeps its own static sInstance, hiding the parent's. It is
 * set after the parent's onCreate and cleared after the parent's onDestroy, and both steps are
 * logged.
 */
package com.zalrebex.vauxtalk.screens;

import android.os.Bundle;

import com.zalrebex.zangi.core.util.Logger;

public class BaseFragmentActivitySingle extends BaseFragmentActivity {

    private final String TAG = BaseFragmentActivitySingle.class.getCanonicalName();
    public static BaseFragmentActivitySingle sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sInstance = null;
        Logger.info(TAG, "onDestroy");
    }
}
