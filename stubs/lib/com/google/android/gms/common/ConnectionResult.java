// Stand-in for the play-services common ConnectionResult, which no registry serves here.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
