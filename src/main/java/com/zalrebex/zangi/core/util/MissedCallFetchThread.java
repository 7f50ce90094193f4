/*
 * Downloads the list of missed calls from the server and turns each into a MISSED recent-call
 * entry. It then broadcasts two intents so the recent list and its badge refresh. For caller
 * numbers beginning with 87, the call is shown under the caller's alias when that alias already
 * has a recent call or at least one chat message. An IOException is logged and skips the
 * broadcasts.
 */
package com.zalrebex.zangi.core.util;

import android.content.Intent;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.MissedCall;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.service.StorageService;

import java.io.IOException;
import java.util.List;

public class MissedCallFetchThread extends Thread {
    static final String TAG = MissedCallFetchThread.class.getCanonicalName();

    public MissedCallFetchThread() {
        super("GetMissedCallThread");
        Logger.debug(TAG, "GetMissedCallThread CONSTRUCTOR");
    }

    public void run() {
        // Thread.run does nothing when no Runnable was passed to the constructor, as here.
        super.run();
        try {
            ServiceResult result = ZangiHttpService.getInstance().getMissedCalls();
            if (result != null && result.getBody() != null) {
                Logger.debug(TAG, "GetMissedCallThread Missed calls count=" + ((List<MissedCall>) result.getBody()).size());
                for (int i = 0; i < ((List<MissedCall>) result.getBody()).size(); i++) {
                    RecentCall call = new RecentCall();
                    String phone = ((List<MissedCall>) result.getBody()).get(i).getFrom();
                    if (phone.startsWith("87")) {
                        StorageService db = ServiceEngine.getInstance().getChatService();
                        if (((List<MissedCall>) result.getBody()).get(i).getAlias() != null) {
                            RecentCall recentCall = db.getRecentByJid(((List<MissedCall>) result.getBody()).get(i).getAlias());
                            // Fetches at most one message (limit 1, offset 0) from the alias's
                            // chat address only to test whether that conversation exists.
                            if (recentCall != null || db.getMessages(((List<MissedCall>) result.getBody()).get(i).getAlias() + "@msg.chat.example", 1, 0).size() > 0) {
                                phone = ((List<MissedCall>) result.getBody()).get(i).getAlias();
                            }
                        }
                        Logger.info(TAG, "Local contact " + ((List<MissedCall>) result.getBody()).get(i).getAlias());
                    }
                    // Numbers are stored with a leading '+', so a caller 123456 becomes +123456;
                    // an alias chosen above is prefixed the same way.
                    call.setNumber("+" + phone);
                    call.setTime(((List<MissedCall>) result.getBody()).get(i).getTime());
                    call.setType(RecentCallType.MISSED);
                    ServiceEngine.getInstance().getRecentService().addRecent(call, true);
                }
                // Both broadcasts are sent once after the loop, even when the body is an empty
                // list.
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.UPDATE_RECENT_LIST_UI_KEY"));
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge"));
            } else {
                Logger.debug(TAG, "GetMissedCallThread No missed calls");
            }
        } catch (IOException e) {
            Logger.warn(TAG, e.getMessage());
        }
    }
}
