/*
 * Loads server settings and stores the returned hosts and ports in the network engine.
 * loadSettings fetches the settings map on an AsyncTask worker thread. Parsing and storing then
 * happen in onPostExecute on the main thread. isAvailable starts a new fetch on every call.
 */
package com.zalrebex.zangi.core.audio;

import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.SettingsService;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;
import java.util.Map;

public class SettingsServiceImpl extends CoreServiceBase implements SettingsService {

    private static final String tag = SettingsServiceImpl.class.getSimpleName();

    public SettingsServiceImpl() {
        super();
        // Sets the context field inherited from CoreServiceBase to the application context.
        context = ZangiApplication.getContext();
    }

    @Override
    public boolean isAvailable() {
        // Each availability check starts another fetch, and the method returns true before that
        // fetch completes.
        loadSettings();
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void loadSettings() {
        new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                // Renames the pooled worker thread. The name stays on that thread for later tasks.
                Thread.currentThread().setName("getSettings");
                ServiceResult<Map<String, String>> serviceResult = null;
                try {
                    serviceResult = ZangiHttpService.getInstance().getSettings("4.0.0", false);
                } catch (IOException e) {
                    // On IOException the result stays null, so onPostExecute stores nothing.
                    Logger.error(tag, e.getMessage(), e);

                }
                Logger.debug(tag,"!!!!!ZVC serviceResult "+ serviceResult);
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);

                if (result != null) {

                    String msgHost = result.getBody().get("msg.host");
                    String msgPort = result.getBody().get("msg.port");
                    String spHost = result.getBody().get("sp.host");
                    int spPort;
                    String sHost = result.getBody().get("signal.host");
                    int sPort;
                    // Both ports are parsed before anything is written. If either port is missing
                    // (parseInt(null)) or is not a number, the method returns and no value is
                    // saved. For example, "5060" gives 5060.
                    try {
                        spPort = Integer.parseInt(result.getBody().get("sp.port"));
                        sPort = Integer.parseInt(result.getBody().get("signal.port"));
                    } catch (NumberFormatException e) {
                        Logger.error(tag, e.getMessage(), e);
                        return;
                    }

                    // Hosts are stored as strings and ports as ints, all through the same network
                    // engine.
                    getNetworkEngine().setValue("NETWORK_XMPPcom.beint.zangi.core.c.b", msgHost, true);
                    getNetworkEngine().setValue("RTMP_HOST_v330.com.beint.zangi.core.c.b", sHost, true);
                    getNetworkEngine().setValue("SIP_HOST.com.beint.zangi.core.c.b", spHost, true);
                    getNetworkEngine().setValue("RTMP_PORT.com.beint.zangi.core.c.b", sPort, true);
                    getNetworkEngine().setValue("SIP_PORT.com.beint.zangi.core.c.b", spPort, true);
                }
            }
        }.execute();
    }
}
