package com.zalrebex.zangi.core.util;

/**
 * Build-time feature switches of the call screens.
 */
public final class FeatureConfig {
    /** Video calls are offered (the outgoing call screen uses its video layout). */
    public static final boolean videoEnabled = true;
    /** Running out of credit during a call shows the no-credit dialog instead of closing. */
    public static final boolean noCreditDialogEnabled = true;

    private FeatureConfig() {
    }
}
