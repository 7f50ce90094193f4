// Stand-in for an obfuscated play-services GCM class (com.google.android.gms.gcm.a_2), which no
// registry serves. The app calls a(Context) as each push arrives; nothing in the app tells what
// it did, and no GCM runs here, so it does nothing.
package com.google.android.gms.gcm;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static void a(Context context) {
    }
}
