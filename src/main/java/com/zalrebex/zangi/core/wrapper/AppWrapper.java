/*
 * Adapts the native session controls to booleans. start, reconnect and unRegister are synchronized
 * on the instance so they do not overlap, and each one translates the native integer status.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.util.AudioSettingsDefaults;
import com.zalrebex.zangi.core.util.Logger;

public class AppWrapper extends BaseWrapper {

    private final static String tag = AppWrapper.class.getCanonicalName();

    public boolean stop() {
        int n = ZangiWrapper.stop();
        Logger.info(tag, "stop result is" + n);
        // Zero means success here, as it does for start and unRegister.
        return n == 0;
    }

    public synchronized boolean reconnect(int reconnectReason) {
        Logger.debug(tag, "!!!!!AppWrapper.reconnect");
        // Unlike the other methods, only a positive native result counts as success.
        return ZangiWrapper.reconnect(reconnectReason) > 0;
    }

    public synchronized boolean start(String host, int port, String num, String password, String varifiHost, String proxyServer, String stunServer, int minPort, int maxPort, boolean tls, boolean bkMode, boolean isBackround) {
        // Audio settings are loaded fresh on every start. The three booleans become 0 or 1 ints
        // for the native call, which also receives the device model string plus fixed version and
        // app-name strings.
        AudioProcessSettings audioProcessSettings = AudioSettingsDefaults.loadSettings();
        int s = tls ? 1 : 0;
        int b = bkMode ? 1 : 0;
        int c = isBackround ? 1 : 0;
        Logger.debug(tag, "bkMode=" + isBackround);
        int n = ZangiWrapper.start(host, port, num, password, varifiHost, proxyServer, stunServer, "4.0.0", ZangiApplication.getModelSDKString(), "", "protimeSipVT", minPort, maxPort, audioProcessSettings, s, b, c);
        Logger.info(tag, "start result is" + n);
        return n == 0;
    }

    public synchronized boolean unRegister(boolean isBg) {
        Logger.debug(tag, "!!!!!AppWrapper.unRegister");
        return ZangiWrapper.unRegister(isBg) == 0;
    }

}
