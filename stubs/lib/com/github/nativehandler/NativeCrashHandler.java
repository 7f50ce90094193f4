// Stand-in for Native-Crash-Handler (com.github.nativehandler), which no registry serves: no
// native code runs here, so there is no native crash to catch and registering records nothing.
package com.github.nativehandler;

import android.content.Context;

public class NativeCrashHandler {
    public void registerForNativeCrash(Context context) {
    }
}
