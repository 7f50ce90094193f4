/*
 * Keeps a signalling connection to the server alive and turns server callbacks into app
 * broadcasts. isAvailable() creates a main-looper Handler and starts EventTimeOutThread,
 * WakeFromPushThread and AlarmThread, and isEnabled() stops them. EventTimeOutThread owns the
 * connect and retry loop: connectRtmp() calls startRtmp() or zangiCall.reconnect() on a port
 * chosen by nextPort(). AlarmThread and WakeFromPushThread probe the link by checking whether the
 * wrapper's last-packet time moves within 4000 ms, and on silence they wake EventTimeOutThread
 * through reconnect() or wakeFromPush(). RtmpEventListener handles server events under
 * AvSession.LOCK, updates zangiCall or the matching AvSession, saves recent-call records and sends
 * Intents, while the threads coordinate only through wait/notify on their own monitors and shared
 * fields.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.ToastEventType;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiToastEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.service.AudioService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.signal.AbstractCall.CallState;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.Connection;
import com.zalrebex.zangi.core.signal.Connection.ConnectionState;
import com.zalrebex.zangi.core.signal.ZangiCall;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AudioSettingsUpdateThread;
import com.zalrebex.zangi.core.util.Filter2;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.MissedCallFetchThread;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.CallWrapper;
import com.zalrebex.zangi.core.wrapper.MediaKind;
import com.zalrebex.zangi.core.wrapper.RtmpCallBack;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager extends CoreServiceBase implements AudioService {
    private static final String TAG = ConnectionManager.class.getSimpleName();
    /**
     * Pause between failed attempts in connectRtmp(). It is static and volatile because
     * resetReconnectDelay() sets it back to 3000 from wakeFromPush() and onBackgroundChanged() on
     * other threads while the connect loop doubles it in background.
     */
    private static volatile long reconnectDelayMs = 3000L;
    /**
     * Static marker, not the live state. A REGISTRATION_SUCCESS event sets it to CONNECTED, and a
     * foreground connectRtmp() clears it to NONE and restarts the check window, so the window
     * restarts at most once per successful registration.
     */
    private static Connection.ConnectionState lastConnectionState = Connection.ConnectionState.NONE;
    /**
     * The single connection object whose ConnectionState is read and written by all three threads
     * and by the event listener; getConnectionState() and isRegistered() both read through it.
     */
    private final ZangiCall zangiCall;
    /**
     * Manager-level app state, written only by onBackgroundChanged(). connectRtmp() reads it to
     * decide whether to restart the check window; the threads keep their own separate background
     * copies.
     */
    private boolean background = true;
    /**
     * Written only through AlarmThread.setEnabledInBackgroundMode() with the isBData flag of a
     * registration success. When false, background pings stop and EventTimeOutThread unregisters
     * while the app is in background with no sessions.
     */
    private boolean socketEnabledInBackground = true;
    /**
     * Main-looper handler that turns EventTimeOutThread's empty messages into registration
     * broadcasts. It is created in isAvailable() and set to null in isEnabled() after its pending
     * messages are dropped.
     */
    private Handler handler;
    /**
     * Lifecycle flags. They are checked and set under AvSession.LOCK at the start of isAvailable()
     * and isEnabled(), and the event listener returns -1 for any event unless started is true and
     * stopping is false.
     */
    protected boolean started = false;
    protected boolean starting = false;
    protected boolean stopping = false;

    /**
     * The three worker threads are created together in isAvailable() and set to null in
     * isEnabled(). Callers such as register(), onAlarmWakeUp() and networkChange() check for null
     * because these calls can come before start or after stop.
     */
    WakeFromPushThread wakeFromPushThread;
    EventTimeOutThread eventTimeOutThread;
    AlarmThread alarmThread;

    /**
     * Start of the 7000 ms check window read by isFirstCheckPhaseEnabled() and getFirstCheckPhaseActualDuration().
     */
    private long lastCheckTimeMillis = new Date().getTime();

    /**
     * Ports tried by nextPort(), filled in the constructor as index 0 = 1945 and index 1 = 443.
     * portCount must equal the list size, or the index will pass the end or never reach a port.
     */
    final ArrayList<Integer> ports = new ArrayList<Integer>();
    final int portCount = 2;
    /**
     * Position in ports. nextPort() advances it after a failed attempt and resets it to 0 after a
     * successful one.
     */
    private int portIndex = 0;
    /**
     * Outcome of the last attempt in connectRtmp(); register() also forces it to true. nextPort()
     * reads it to choose between staying on the first port and rotating.
     */
    private boolean rtmpConnected = false;

    /**
     * Fills the port list, then hooks RtmpEventListener into the wrapper so server events reach
     * onRtmpEvent(). The listener drops events until isAvailable() has set started.
     */
    public ConnectionManager() {
        ports.add(1945);
        ports.add(443);
        ZangiWrapper.setRtmpCallBack(new RtmpEventListener(this));
        zangiCall = new ZangiCall();
    }

    /**
     * Connection supervisor. run() loops while running and picks one action per pass, and
     * connectRtmp() performs the actual retry loop. Other threads steer it by changing state and
     * calling notify or notifyAll on this object, which ends whichever wait it is in at that
     * moment.
     */
    class EventTimeOutThread extends Thread {
        /**
         * Socket idle limit. With the socket enabled in background it is 600000 ms in background
         * and 60000 ms in foreground; otherwise it is 120000 ms and 180000 ms. run() reconnects
         * once the time since the last packet reaches timeoutMs + 30000.
         */
        private long timeoutMs = 60000L;
        private boolean running = false;
        /**
         * Incremented by every connectRtmp() call and reset to 0 after a pass that ends CONNECTED.
         */
        private int connectAttempts = 0;
        /**
         * The thread's own copy of the app state. It is refreshed from ZangiApplication at the
         * start of run() and after each pass, and connectRtmp() passes it as the first argument to
         * startRtmp().
         */
        private boolean background = true;
        /**
         * Starts true, so the first pass of run() connects at once. wakeFromPush() and register()
         * set it again, and it is cleared only when a connect ends with state CONNECTED.
         */
        private boolean wakeFromPushPending = true;
        private final Handler handler;

        public EventTimeOutThread(Handler handler) {
            super("EventTimeOutThread");
            this.handler = handler;
        }

        /**
         * Returns the first AvSession that reports itself active, or null. setBackgroundMode()
         * uses it to wake threads waiting on that session when the app goes to background.
         */
        private AvSession findActiveSession() {
            return AvSession.findSessionBy(new Filter2<AvSession>() {

                @Override
                public boolean matches(AvSession s) {
                    return s != null && s.isActive();
                }
            });
        }

        /**
         * Retry loop. Each round resets state to NONE, connects or reconnects on nextPort(), waits
         * up to 8000 ms and reads zangiCall's state. On TCPCONNECTED or CONNECTED it waits up to
         * 30000 ms more and returns. On failure it waits reconnectDelayMs and retries while
         * running. When offline it disconnects, reports connection lost through the handler and
         * blocks until notified.
         */
        private void connectRtmp() throws InterruptedException {
            connectAttempts++;

            // Only in foreground: clears the CONNECTED marker left by the last registration and
            // restarts the 7000 ms check window used by isFirstCheckPhaseEnabled().
            if (lastConnectionState == Connection.ConnectionState.CONNECTED && !ConnectionManager.this.background) {
                lastConnectionState = Connection.ConnectionState.NONE;
                lastCheckTimeMillis = new Date().getTime();
                Logger.d(TAG, "startRtmp1() lastCheckTimeMillis = " + lastCheckTimeMillis);
            }

            Logger.d(TAG, "startRtmp1 network online = " + getProfileService().isOnline());
            // Message 1 makes the main-looper handler broadcast REGISTRATION_INPROGRESS, so the
            // broadcast runs on the main thread rather than on this one.
            handler.sendEmptyMessage(1);//broadcastRegistrationEvent
            while (running) {
                Logger.d(TAG, "CCThread startRtmp1() while (started) { background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                // Reset before each attempt so that the state read after the 8000 ms wait reflects
                // only events from this attempt.
                zangiCall.setConnectionState(Connection.ConnectionState.NONE);
                // Offline branch. It tears the call down first, so no attempt is made without a
                // network.
                if (!getProfileService().isOnline()) {
                    Logger.d(TAG, "CCThread startRtmp1() while (started) {   if (!mNetworkService.isOnline()) { background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    zangiCall.disconnect();
                    synchronized (this) {
                        // Message 0 makes the handler broadcast CONNECTION_NOK, telling the UI the
                        // link is lost.
                        handler.sendEmptyMessage(0);//broadcastRegistrationEvent
                        // Blocks until networkChange(), wakeFromPush(), reconnect(),
                        // setBackgroundMode(), stopThread() or a TCP disconnect event notifies. It
                        // retries when a push wake is pending or the thread is in foreground;
                        // otherwise it breaks out and run() decides. After stopThread(), running
                        // is false, so continue ends the loop.
                        wait();
                        if (wakeFromPushPending || !background) {
                            continue;
                        }
                    }
                    break;
                }

                // A call that is already connected only switches port through reconnect();
                // otherwise startRtmp() sends the full login data on the chosen port.
                if (zangiCall.isCallConnected()) {
                    int port = nextPort();
                    Logger.d(TAG, "Reconnecting with port " + port);
                    zangiCall.reconnect(port);
                } else {
                    int port = nextPort();
                    Logger.d(TAG, "Starting with port " + port);
                    startRtmp(background, port);
                }

                synchronized (this) {
                    // Gives the server up to 8000 ms. The listener updates zangiCall's state
                    // meanwhile, and a TCP disconnect event or any of the thread's notifying
                    // methods ends the wait early.
                    wait(8000L);
                }

                ConnectionState session = zangiCall.getConnectionState();
                // TCPCONNECTED counts as success here even before a registration success event has
                // set CONNECTED.
                boolean result = session == ConnectionState.TCPCONNECTED || session == ConnectionState.CONNECTED;

                Logger.d(TAG, "startRtmp1 result  " + result);

                // Feeds nextPort(): success keeps the next attempt on port 1945, and failure moves
                // it on. Example: a failure on 1945 moves the index from 0 to 1, so 443 is used
                // next; a failure there wraps back to 1945.
                if (result) {
                    rtmpConnected = true;
                } else {
                    rtmpConnected = false;
                }

                if (!result) {
                    synchronized (this) {
                        if (running) {
                            Logger.d(TAG, "CCThread wait(RTMP_RECONNECT_INTERVAL) isConnected=" + ZangiWrapper.isConnected());
                            // A notify ends this pause early, for example a push wake or a network
                            // change, so the next attempt starts at once.
                            wait(reconnectDelayMs);
                            // the reconnect delay doubles in background, up to 12 minutes
                            if (background) {
                                // Traced from 3000: 6000, 12000, 24000, 48000, 96000, 192000,
                                // 384000, then 768000. The test runs before doubling, so the last
                                // value can pass 720000 and then stays there until
                                // resetReconnectDelay(). In foreground the delay does not grow.
                                if (reconnectDelayMs < 720000L) {
                                    reconnectDelayMs += reconnectDelayMs;
                                }
                            }
                        }
                    }
                } else {
                    Logger.d(TAG, "CCThread startRtmp1() while (started) {   if (result) { background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    synchronized (this) {
                        if (running) {
                            Logger.d(TAG, "CCThread wait(30000) isConnected=" + ZangiWrapper.isConnected());
                            // Holds the thread up to 30000 ms after a successful attempt before
                            // returning, so run() re-reads a state that the registration event may
                            // have changed. Any notify ends this early.
                            wait(30000L);
                        }
                    }
                    break;
                }
            }
        }

        /**
         * running is cleared before the notify, so every loop that wakes sees false and exits;
         * run() then calls unregister(true). isEnabled() joins the thread after this call.
         */
        public void stopThread() {
            Logger.d(TAG, "CCThread stopThread() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            running = false;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Only a change from foreground to background enters the inner block: it wakes the first
         * active session's waiters, records the new mode, recomputes timeoutMs and wakes this
         * thread. Any change in either direction also resumes AlarmThread through onAlarmWakeUp().
         * A switch back to foreground is picked up by run() when it next refreshes background.
         */
        public synchronized void setBackgroundMode(boolean backgroundState) {
            Logger.d(TAG, "CCThread setBackgroundMode background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            Logger.d(TAG, "!!!!!setBackgroundMode=" + backgroundState);
            if (backgroundState != background) {
                if (!background) {
                    Logger.d(TAG, "CCThread if (!backgroundState) { background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    AvSession activeSession = findActiveSession();
                    if (activeSession != null) {
                        synchronized (activeSession) {
                            Logger.d(TAG, "!!!!!Notify activeSession");
                            activeSession.notifyAll();
                        }
                    }
                    background = backgroundState;
                    // Example: socket enabled and background give 600000 ms, so run() reconnects
                    // only after 630000 ms with no packet.
                    timeoutMs = socketEnabledInBackground ? (background ? 600000L : 60000L) : (background ? 120000L : 180000L);
                    notifyAll();
                }
                onAlarmWakeUp();
            }
        }

        /**
         * Passes the current reachability code to the wrapper and marks the call CONNECTING, so
         * that run() sees a state other than CONNECTED and calls connectRtmp() after the notify.
         */
        public synchronized void networkChange() {
            Logger.d(TAG, "CCThread !!!!!networkChange() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            ZangiWrapper.onNetChange(NetworkReachability.getCurrentStatus().getCode());
            zangiCall.setConnectionState(Connection.ConnectionState.CONNECTING);
            notifyAll();
        }

        /**
         * Called by WakeFromPushThread and CallFailedCheckThread when a probe fails. It resets the
         * backoff to 3000 ms, sets the pending flag so run() connects on its next pass until
         * CONNECTED, and wakes the thread.
         */
        public synchronized void wakeFromPush() {
            resetReconnectDelay();
            Logger.d(TAG, "CCThread wakeFromPush() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            wakeFromPushPending = true;
            zangiCall.setConnectionState(Connection.ConnectionState.CONNECTING);
            notifyAll();
        }

        /**
         * Used by AlarmThread after unanswered pings. Unlike wakeFromPush() it neither resets the
         * delay nor sets the pending flag; the CONNECTING state alone makes run() call
         * connectRtmp().
         */
        public synchronized void reconnect() {
            zangiCall.setConnectionState(Connection.ConnectionState.CONNECTING);
            notifyAll();
        }

        /**
         * Each pass picks one action. A pending push wake connects and repeats with no wait until
         * CONNECTED. A disabled background socket with no sessions unregisters and sleeps. A state
         * other than CONNECTED connects. A wrapper report of no link, or a last packet older than
         * timeoutMs + 30000, also connects. Then background and timeoutMs are refreshed and the
         * thread waits. On exit, including an interrupt, it unregisters with force.
         */
        @Override
        public void run() {
            Logger.i(TAG, "==========================Starting CCThread =========================");
            long delta;
            try {
                background = ZangiApplication.isAppInBackground();
                timeoutMs = socketEnabledInBackground ? (background ? 600000L : 60000L) : (background ? 120000L : 180000L);
                while (running) {

                    // Milliseconds since the wrapper last saw a packet; the idle check below
                    // compares it with timeoutMs.
                    delta = System.currentTimeMillis() - ZangiWrapper.getLastPacketTime();
                    Logger.d(TAG, "CCThread delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    if (wakeFromPushPending) {
                        Logger.d(TAG, "CCThread if (wakeFromPush) delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                        connectRtmp();
                        // continue skips the wait at the bottom of the pass, so a pending push
                        // wake keeps connecting until CONNECTED; connectRtmp() does its own
                        // waiting between attempts.
                        if (getConnectionState() != Connection.ConnectionState.CONNECTED) {
                            Logger.d(TAG, "CCThread if (wakeFromPush) } else { delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            continue;
                        } else {
                            Logger.d(TAG, "CCThread if (wakeFromPush) ConnectionState.CONNECTED) delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            connectAttempts = 0;
                            wakeFromPushPending = false;
                        }
                    } else if (!socketEnabledInBackground && ZangiApplication.isAppInBackground() && AvSession.getSessionCount() == 0) {
                        Logger.d(TAG, "CCThread if (wakeFromPush) if(!socketEnabledInBackgroundMode){ delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                        unregister(false);
                        synchronized (this) {
                            wait();
                            continue;
                        }
                    } else if (getConnectionState() != Connection.ConnectionState.CONNECTED) {
                        Logger.d(TAG, "CCThread !ConnectionState.CONNECTED");
                        connectRtmp();
                        if (getConnectionState() == Connection.ConnectionState.CONNECTED) {
                            Logger.d(TAG, "CCThread if ConnectionState.CONNECTED  delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            wakeFromPushPending = false;
                            connectAttempts = 0;
                        }
                        continue;
                    } else {
                        // The state says CONNECTED but the wrapper reports no link, so the thread
                        // reconnects anyway.
                        if (ZangiWrapper.isConnected() == 0) {
                            Logger.d(TAG, "AppWrapper.isConnected() == 0");
                            connectRtmp();
                            if (getConnectionState() == Connection.ConnectionState.CONNECTED) {
                                Logger.d(TAG, "CCThread if ConnectionState.CONNECTED  delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                                wakeFromPushPending = false;
                                connectAttempts = 0;
                            }
                        } else {
                            // Example: foreground with the socket enabled gives a timeoutMs of
                            // 60000, so a reconnect happens once 90000 ms pass without any packet.
                            if (delta >= timeoutMs + 30000L) {
                                Logger.d(TAG, "delta >= THREAD_TIMEOUT :::: delta=" + delta + " background = " + background);
                                connectRtmp();
                                if (getConnectionState() == Connection.ConnectionState.CONNECTED) {
                                    Logger.d(TAG, "CCThread if ConnectionState.CONNECTED  delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                                    wakeFromPushPending = false;
                                    connectAttempts = 0;
                                }
                            }
                        }
                    }

                    synchronized (this) {
                        // running is checked under the lock, so a stopThread() that ran before
                        // this point is not followed by a wait that nobody will end.
                        if (!running) {
                            break;
                        }
                        background = ZangiApplication.isAppInBackground();
                        timeoutMs = socketEnabledInBackground ? (background ? 600000L : 60000L) : (background ? 120000L : 180000L);
                        // With the socket disabled in background the thread wakes itself after
                        // timeoutMs; otherwise it sleeps until another thread notifies.
                        if (!socketEnabledInBackground) {
                            wait(timeoutMs);
                        } else {
                            long waitTime = timeoutMs - delta + 30000L;
                            Logger.d(TAG, "CCThread waitTime = " + waitTime + " delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            wait();
                        }
                    }
                }
            } catch (InterruptedException ex) {
                Logger.e(TAG, ex.getMessage(), ex);
            }

            // Forced unregister once the loop ends, whether through stopThread() or an interrupt.
            unregister(true);
            Logger.i(TAG, "==========================Stop CCThread =========================");
        }

        /**
         * Synchronized and guarded by running, so repeated calls while the thread runs start it
         * only once.
         */
        @Override
        public synchronized void start() {
            Logger.d(TAG, "CCThread start() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            if (!running) {
                running = true;
                super.start();
            }
        }
    }

    /**
     * Liveness prober. While not paused it pings through tryPing(1). If a packet arrives within
     * 4000 ms it waits until notified. After two unanswered pings it asks EventTimeOutThread to
     * reconnect() and pauses itself. It starts paused unless already CONNECTED, and a registration
     * success, register() or onAlarmWakeUp() resumes it.
     */
    class AlarmThread extends Thread {
        private boolean running = false;
        private boolean background = true;

        /**
         * Set by pauseThread() and cleared by resumeThread(). While true, run() waits, and
         * setBackgroundMode() skips its notify.
         */
        private boolean paused = false;
        private EventTimeOutThread eventTimeOutThread;

        public AlarmThread(EventTimeOutThread eventTimeOutThread) {
            super("AlarmThread");
            this.eventTimeOutThread = eventTimeOutThread;
            Logger.d(TAG, "Socket AThread()  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
        }

        /**
         * The condition reduces to foreground or socket enabled in background. In the other case
         * the thread waits on its monitor until a mode change, a resume or a stop notifies it.
         */
        private void tryPing(final int numberOfTries) throws InterruptedException {
            if (!background || (background && socketEnabledInBackground)) {
                Logger.d(TAG, "AThread tryToSendPing sendPing(" + numberOfTries + ")  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                sendPing(numberOfTries);
            } else {
                synchronized (this) {
                    Logger.d(TAG, "AThread wait() notEnabledInBackgroundMode background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    wait();
                }
            }
        }

        /**
         * numberOfTries is passed through unchanged so pingSent() can count unanswered pings.
         */
        private void sendPing(final int numberOfTries) throws InterruptedException {
            Logger.d(TAG, "AThread sendPing()  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            // isRegistered() returns whether the call is registered. A ping is checked only when
            // registered and the wrapper reports it was sent; otherwise it reconnects.
            if (isRegistered() && ZangiWrapper.isPingSent()) {
                pingSent(numberOfTries);
            } else {
                Logger.d(TAG, "AThread sendPing eventTimeOutThread.reconnect() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                tryToReconnect();
            }
        }

        /**
         * When a packet arrives within the 4000 ms window the thread waits until notified; both
         * branches wait the same way. Otherwise the ping is retried once: tryPing(1) with no
         * answer leads to tryPing(2), and no answer again leads to tryToReconnect(), so each round
         * sends at most two pings.
         */
        private void pingSent(final int numberOfTries) throws InterruptedException {
            Logger.d(TAG, "AThread pingSent  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            if (pingReceived()) {
                synchronized (this) {
                    if (background) {
                        Logger.d(TAG, "AThread pingSent wait(BACKGROUND_TIMEOUT) isConnected=" + ZangiWrapper.isConnected());
                        wait();
                    } else {
                        Logger.d(TAG, "AThread pingSent wait(FOREGROUND_TIMEOUT) isConnected=" + ZangiWrapper.isConnected());
                        wait();
                    }
                }
            } else {
                if (numberOfTries < 2) {
                    Logger.d(TAG, "AThread pingSent if(numberOfTries < NUMBER_OF_TRIES_LIMIT) background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    tryPing(numberOfTries + 1);
                } else {
                    Logger.d(TAG, "AThread pingSent eventTimeOutThread.reconnect() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    tryToReconnect();
                }
            }
        }

        /**
         * Hands the reconnect to EventTimeOutThread and pauses this thread, so it idles until a
         * registration success, register() or onAlarmWakeUp() resumes it.
         */
        private void tryToReconnect() {
            Logger.d(TAG, "AThread tryToReconnect() background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            eventTimeOutThread.reconnect();
            pauseThread();
        }

        /**
         * Compares the wrapper's last-packet time before and after a 4000 ms wait, so any packet
         * counts, not only a ping reply. Example: 1000 before and 1000 after gives false; 1000
         * before and 3500 after gives true.
         */
        private boolean pingReceived() throws InterruptedException {
            long lastPacketReceivedBeforeWait = ZangiWrapper.getLastPacketTime();
            Logger.d(TAG, "AThread pingReceived() lastPacketReceivedBeforeWait =" + lastPacketReceivedBeforeWait + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            synchronized (this) {
                wait(4000L);
            }
            long lastPacketReceivedAfterWait = ZangiWrapper.getLastPacketTime();
            Logger.d(TAG, "AThread pingReceived() lastPacketReceivedAfterWait =" + lastPacketReceivedAfterWait + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());
            return lastPacketReceivedAfterWait > lastPacketReceivedBeforeWait;
        }

        /**
         * running is cleared before the notify, so run() exits after its current wait or ping
         * ends. This thread is not joined by isEnabled().
         */
        public void stopThread() {
            running = false;
            Logger.d(TAG, "AThread stopThread()");
            synchronized (this) {
                notify();
            }
        }

        /**
         * Records the mode, forwards it to EventTimeOutThread, and wakes this thread unless it is
         * paused so tryPing() re-checks the mode. The wrapper's app state is set only while the
         * media service reports started.
         */
        public synchronized void setBackgroundMode(boolean backgroundMode) {
            Logger.d(TAG, "!!!!! AThread setBackgroundMode = " + backgroundMode);
            background = backgroundMode;
            eventTimeOutThread.setBackgroundMode(backgroundMode);
            if (!paused) {
                notify();
            }
            if (getMediaService().isStarted()) {
                Logger.d(TAG, "!!!!!SET APP STATE");
                ZangiWrapper.setAppState(background);
            }
        }

        /**
         * Only sets the flag; run() waits on its next check of paused. Used after handing a
         * reconnect to EventTimeOutThread.
         */
        public void pauseThread() {
            Logger.d(TAG, "AThread pauseThread()");
            synchronized (this) {
                paused = true;
            }
        }

        /**
         * Writes the manager-wide flag that all three threads read without locks; the
         * synchronization here covers only this thread's monitor.
         */
        public synchronized void setEnabledInBackgroundMode(boolean enabledInBackgroundMode) {
            Logger.d(TAG, "!!!!! AThread setEnabledInBackgroundMode = " + enabledInBackgroundMode);
            socketEnabledInBackground = enabledInBackgroundMode;
        }

        /**
         * Clearing paused and notifying under one lock pairs with run()'s re-check of paused under
         * the same lock, so a resume cannot fall between that check and the wait.
         */
        public void resumeThread() {
            Logger.d(TAG, "AThread resumeThread()");
            synchronized (this) {
                paused = false;
                notify();
            }
        }

        /**
         * Starts paused unless zangiCall is already CONNECTED; the registration success event then
         * resumes it. Each pass waits while paused or while the socket is disabled in background,
         * and otherwise pings.
         */
        @Override
        public void run() {
            Logger.i(TAG, "==========================Starting AlarmThread check Thread =========================");
            try {

                if (zangiCall.getConnectionState() != Connection.ConnectionState.CONNECTED) {
                    Logger.d(TAG, "AThread run() pauseThread()  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                    pauseThread();
                }
                background = ServiceEngine.getInstance().isBackground();
                while (running) {
                    if (paused) {
                        synchronized (this) {
                            Logger.d(TAG, "AThread run() wait()  background = " + background + " isConnected=" + ZangiWrapper.isConnected());
                            if (paused && running) {
                                wait();
                            }
                        }
                    }
                    // Socket disabled and app in background: the thread sleeps until notified
                    // instead of pinging. A mode change through setBackgroundMode() wakes it if it
                    // is not paused.
                    if (!socketEnabledInBackground && ZangiApplication.isAppInBackground()) {
                        synchronized (this) {
                            Logger.d(TAG, "AThread APPLICATION IS IN BACKGROUND AND SOCKET IS DISABLED IN BACKGROUND NO ALARM!!!!!!");
                            if (running) {
                                wait();
                            }
                        }
                    }
                    // delta is only logged here; liveness is judged by pingReceived() instead.
                    long delta = System.currentTimeMillis() - ZangiWrapper.getLastPacketTime();
                    Logger.d(TAG, "AThread delta Time=" + delta + " background = " + background + " isConnected=" + ZangiWrapper.isConnected());

                    if (running) {
                        tryPing(1);
                    }
                }
            } catch (InterruptedException ex) {
                Logger.e(TAG, ex.getMessage(), ex);
            }

            Logger.i(TAG, "==========================Stop AThread check Thread =========================");
        }

        /**
         * Guarded by running, so repeated calls while the thread runs start it only once.
         */
        @Override
        public synchronized void start() {
            Logger.d(TAG, "AThread start()");
            if (!running) {
                running = true;
                super.start();
            }
        }
    }

    /**
     * Starts paused and runs one probe per resume. If a ping is answered within 4000 ms it pauses
     * again. If there is no answer, no registration, or the socket is disabled with no sessions,
     * it calls EventTimeOutThread.wakeFromPush() and pauses. register() resumes it through
     * wakeFromPush().
     */
    class WakeFromPushThread extends Thread {
        private boolean running = false;
        private boolean paused = false;
        private EventTimeOutThread eventTimeOutThread;

        public WakeFromPushThread(EventTimeOutThread eventTimeOutThread) {
            super("WakeFromPushThread");
            this.eventTimeOutThread = eventTimeOutThread;
            Logger.d(TAG, "WFPThread WakeFromPushThread()  isConnected=" + ZangiWrapper.isConnected());
        }

        private void tryPing() throws InterruptedException {
            Logger.d(TAG, "WFPThread tryToSendPing sendPing()  isConnected=" + ZangiWrapper.isConnected());
            sendPing();
        }

        /**
         * With the socket disabled in background and no sessions, the ping is skipped and a push
         * wake is requested directly. Otherwise a ping is checked only when registered and the
         * wrapper reports it as sent.
         */
        private void sendPing() throws InterruptedException {
            Logger.d(TAG, "WFPThread sendPing()  isConnected=" + ZangiWrapper.isConnected());
            if (!socketEnabledInBackground && AvSession.getSessionCount() <= 0) {
                Logger.d(TAG, "WFPThread !socketEnabledInBackgroundMode tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            } else if (isRegistered() && ZangiWrapper.isPingSent()) {
                pingSent();
            } else {
                Logger.d(TAG, "WFPThread sendPing tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            }
        }

        /**
         * An answered ping means the link is alive, so the thread just pauses until the next
         * resume.
         */
        private void pingSent() throws InterruptedException {
            Logger.d(TAG, "WFPThread pingSent isConnected=" + ZangiWrapper.isConnected());
            if (pingReceived()) {
                pauseThread();
            } else {
                Logger.d(TAG, "WFPThread pingSent tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            }
        }

        /**
         * Always pauses after handing off, so each resume leads to exactly one request to
         * EventTimeOutThread.
         */
        private void tryToWakeFromPush() {
            Logger.d(TAG, "WFPThread tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
            eventTimeOutThread.wakeFromPush();
            pauseThread();
        }

        /**
         * Same check as AlarmThread's: true only if the last-packet time moved forward during the
         * 4000 ms wait.
         */
        private boolean pingReceived() throws InterruptedException {
            long lastPacketReceivedBeforeWait = ZangiWrapper.getLastPacketTime();
            Logger.d(TAG, "WFPThread pingReceived() lastPacketReceivedBeforeWait =" + lastPacketReceivedBeforeWait + " isConnected=" + ZangiWrapper.isConnected());
            synchronized (this) {
                wait(4000L);
            }
            long lastPacketReceivedAfterWait = ZangiWrapper.getLastPacketTime();
            Logger.d(TAG, "WFPThread pingReceived() lastPacketReceivedAfterWait =" + lastPacketReceivedAfterWait + " isConnected=" + ZangiWrapper.isConnected());
            return lastPacketReceivedAfterWait > lastPacketReceivedBeforeWait;
        }

        /**
         * running is cleared before the notify, so the paused wait in run() ends and the loop
         * exits.
         */
        public void stopThread() {
            Logger.d(TAG, "WFPThread stopThread()");
            running = false;
            synchronized (this) {
                notify();
            }
        }

        public void pauseThread() {
            Logger.d(TAG, "WFPThread pauseThread()");
            synchronized (this) {
                paused = true;
            }
        }

        /**
         * Clears paused and notifies under one lock, which pairs with run()'s re-check of paused
         * under that lock.
         */
        public void resumeThread() {
            Logger.d(TAG, "WFPThread resumeThread()");
            synchronized (this) {
                paused = false;
                notify();
            }
        }

        /**
         * resumeThread() locks this same monitor again, which Java allows because monitors are
         * reentrant.
         */
        public synchronized void wakeFromPush() {
            Logger.d(TAG, "WFPThread wakeFromPush() isConnected=" + ZangiWrapper.isConnected());
            resumeThread();
        }

        @Override
        public void run() {
            Logger.i(TAG, "==========================Starting WFPThread  =========================");
            try {
                Logger.d(TAG, "WFPThread run() pauseThread() isConnected=" + ZangiWrapper.isConnected());
                // Starts paused, so nothing is probed until register() resumes it.
                pauseThread();
                while (running) {
                    if (paused) {
                        synchronized (this) {
                            // Re-checked under the lock so a resumeThread() or stopThread()
                            // between the outer check and wait() is not lost.
                            if (paused && running) {
                                Logger.d(TAG, "WFPThread run() wait() isConnected=" + ZangiWrapper.isConnected());
                                wait();
                            }
                        }
                    }
                    Logger.d(TAG, "WFPThread check Thread isConnected=" + ZangiWrapper.isConnected());
                    if (running) {
                        tryPing();
                    }
                }
            } catch (InterruptedException ex) {
                Logger.e(TAG, ex.getMessage(), ex);
            }
            Logger.i(TAG, "==========================Stop WFPThread =========================");
        }

        /**
         * Guarded by running, so repeated calls while the thread runs start it only once.
         */
        @Override
        public synchronized void start() {
            Logger.d(TAG, "WFPThread start()");
            if (!running) {
                running = true;
                super.start();
            }
        }
    }

    /**
     * One-shot probe started by each CLOSE_CALL_RESULT event. It checks one ping, broadcasts
     * CLOSE_CONNECTING_TOAST when a packet arrives within 4000 ms, and otherwise, or when not
     * registered, asks EventTimeOutThread to wakeFromPush(). It has no pause state and ends after
     * that single check.
     */
    class CallFailedCheckThread extends Thread {
        private EventTimeOutThread eventTimeOutThread;

        public CallFailedCheckThread(EventTimeOutThread eventTimeOutThread) {
            super("CallFailedConnectionCheckThread");
            this.eventTimeOutThread = eventTimeOutThread;
            Logger.d(TAG, "CFCCThread CallFailedConnectionCheckThread()  isConnected=" + ZangiWrapper.isConnected());
        }

        private void tryToSendPing() throws InterruptedException {
            Logger.d(TAG, "CFCCThread tryToSendPing sendPing()  isConnected=" + ZangiWrapper.isConnected());
            sendPing();
        }

        /**
         * A ping is checked only when registered and the wrapper reports it as sent; otherwise a
         * push wake is requested at once.
         */
        private void sendPing() throws InterruptedException {
            Logger.d(TAG, "CFCCThread sendPing()  isConnected=" + ZangiWrapper.isConnected());
            if (isRegistered() && ZangiWrapper.isPingSent()) {
                pingSent();
            } else {
                Logger.d(TAG, "CFCCThread sendPing tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            }
        }

        /**
         * A packet within the window closes the connecting toast; silence hands the problem to
         * EventTimeOutThread.
         */
        private void pingSent() throws InterruptedException {
            Logger.d(TAG, "CFCCThread pingSent isConnected=" + ZangiWrapper.isConnected());
            if (pingReceived()) {
                broadcastToastEvent(new ZangiToastEventArgs(ToastEventType.CLOSE_CONNECTING_TOAST));
            } else {
                Logger.d(TAG, "CFCCThread pingSent tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            }
        }

        /**
         * No pause step is needed because this thread ends after one check.
         */
        private void tryToWakeFromPush() {
            Logger.d(TAG, "CFCCThread tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
            eventTimeOutThread.wakeFromPush();
        }

        private boolean pingReceived() throws InterruptedException {
            long lastPacketReceivedBeforeWait = ZangiWrapper.getLastPacketTime();
            Logger.d(TAG, "CFCCThread pingReceived() lastPacketReceivedBeforeWait =" + lastPacketReceivedBeforeWait + " isConnected=" + ZangiWrapper.isConnected());
            synchronized (this) {
                wait(4000L);
            }
            long lastPacketReceivedAfterWait = ZangiWrapper.getLastPacketTime();
            Logger.d(TAG, "CFCCThread pingReceived() lastPacketReceivedAfterWait =" + lastPacketReceivedAfterWait + " isConnected=" + ZangiWrapper.isConnected());
            return lastPacketReceivedAfterWait > lastPacketReceivedBeforeWait;
        }

        /**
         * Runs the single probe and ends; an interrupt during the 4000 ms wait is logged and the
         * thread finishes.
         */
        @Override
        public void run() {
            Logger.i(TAG, "==========================Starting CFCCThread  =========================");
            try {
                Logger.d(TAG, "CFCCThread run() pauseThread() isConnected=" + ZangiWrapper.isConnected());
                tryToSendPing();
            } catch (InterruptedException ex) {
                Logger.e(TAG, ex.getMessage(), ex);
            }
            Logger.i(TAG, "==========================Stop CFCCThread =========================");
        }
    }

    /**
     * Dispatches server events by type while holding AvSession.LOCK, the same lock that guards the
     * started and stopping flags. Connection events update zangiCall. Call events look up the
     * AvSession for the event's call id and act only if it exists and is not TERMINATED; most of
     * them also save a recent-call record and broadcast an invite event.
     */
    static class RtmpEventListener implements RtmpCallBack {
        /**
         * Assigned a new RecentsManager only in the busy branch of the INCOMING case.
         */
        protected RecentService recentService;
        private final ConnectionManager manager;

        private RtmpEventListener(ConnectionManager manager) {
            this.manager = manager;
        }

        /**
         * Returns -1 when the manager is not started or is stopping, and 0 otherwise, including
         * for event types with no case.
         */
        @Override
        public int onRtmpEvent(RtmpEvent rtmpEvent) {

            synchronized (AvSession.LOCK) {
                RtmpEventType eventType = rtmpEvent.getEventType();
                String sessionId = rtmpEvent.getCallId();
                boolean isBData = rtmpEvent.isbData();
                String number = rtmpEvent.getCallNumber();
                String displayName = rtmpEvent.getDisplayName();
                Logger.d(TAG, String.format("!!!!! OnRtmpEvent (%s,%s, %s)", "Register", sessionId, eventType));
                Logger.d(TAG, "PING-PONG OnRtmpEvent sessionId= " + sessionId);

                // Events that arrive outside the started window are dropped, so no session or
                // connection state changes before isAvailable() completes or during isEnabled().
                if (!manager.started || manager.stopping) {
                    Logger.d(TAG, String.format("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! SIGNALLING IS STOPPED BUT RECEIVING EVENTS type=%s", eventType));
                    return -1;
                }
                switch (eventType) {
                    // Forwards the event's bData flag as text in the invite event's last field.
                    case RTMP_STATUS_EVENT_VIDEO_ON: {
                        Logger.d(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + eventType);
                        Logger.d(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + isBData);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(session.getSessionKey(), InviteEventType.VIDEO_ON, session.getMediaSession(), String.valueOf(isBData)));
                        }
                        break;
                    }
                    // Marks the socket as up; connectRtmp() already counts this state as success
                    // after its 8000 ms wait.
                    case RTMP_STATUS_EVENT_TCPCONNECTED:
                        if (manager.zangiCall != null) {
                            Logger.d(TAG, "TCP CONNECTED!!!");
                            manager.zangiCall.setConnectionState(Connection.ConnectionState.TCPCONNECTED);
                        }
                        break;
                    // Notifying EventTimeOutThread ends whatever wait it is in, so connectRtmp()
                    // or run() sees TERMINATED at once instead of after 8000 or 30000 ms.
                    case RTMP_STATUS_EVENT_TCPDISCONNECTED:
                        if (manager.zangiCall != null) {
                            Logger.d(TAG, "TCP DISCONNECTED!!!");
                            manager.zangiCall.setConnectionState(Connection.ConnectionState.TERMINATED);
                            EventTimeOutThread timeOutThread = manager.eventTimeOutThread;
                            if (timeOutThread != null) {
                                synchronized (timeOutThread) {
                                    timeOutThread.notify();
                                }
                            }
                        }
                        break;
                    // Order of steps: apply the background mode everywhere, mark CONNECTED, store
                    // the server's background-socket flag, then resume AlarmThread, so its first
                    // ping reads the new flag and state. lastConnectionState lets the next
                    // foreground connectRtmp() restart the check window.
                    case RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS:
                        if (manager.zangiCall != null) {
                            boolean isBackground = ZangiApplication.isAppInBackground();
                            Logger.d(TAG, "REG SUCCESS CHECK BG MODE = " + isBackground);
                            // onBackgroundChanged() sets the background mode on this manager and both
                            // threads; see its body.
                            manager.onBackgroundChanged(isBackground);
                            ServiceEngine.getInstance().setBackground(isBackground);
                            manager.zangiCall.setConnectionState(Connection.ConnectionState.CONNECTED);
                            // isBData becomes socketEnabledInBackground for all threads; false
                            // makes background pinging stop and lets EventTimeOutThread unregister
                            // in background when there are no sessions.
                            manager.alarmThread.setEnabledInBackgroundMode(isBData);
                            if (isBData == false) {
                                Logger.e(TAG, "!!!!!!!!!!!!!!!!!!!!  SOCKET IN BG MODE FALSE from SERVER");
                            }
                            manager.alarmThread.resumeThread();
                            lastConnectionState = Connection.ConnectionState.CONNECTED;
                            ZangiWrapper.onNetChange(NetworkReachability.getCurrentStatus().getCode());
                            // only checks that the settings are valid JSON
                            try {
                                new JSONObject(rtmpEvent.getSettings());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Each group parses the settings on its own because getInt and
                            // getString throw JSONException for a missing key. A missing stShare
                            // therefore also skips stInvite and abc, but not reseller.
                            try {
                                JSONObject jsonObject = new JSONObject(rtmpEvent.getSettings());
                                ServiceEngine.getInstance().getConfigService().putInt(AppConstants.stickerShareAvailableKey, jsonObject.getInt("stShare"));
                                ServiceEngine.getInstance().getConfigService().putInt(AppConstants.stickerInviteAvailableKey, jsonObject.getInt("stInvite"));
                                ZangiWrapper.setAudioBlockCountry(jsonObject.getInt("abc"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(rtmpEvent.getSettings());
                                String reseller = jsonObject.getString("reseller");

                                // An empty reseller value leaves any stored one unchanged.
                                if (reseller != null && !reseller.equals("")) {
                                    ServiceEngine.getInstance().getChatService().putString(AppConstants.resellerKey, reseller);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Marks the account as registered, stores the cookie taken from the
                            // event's message text, broadcasts REGISTRATION_OK, and starts one
                            // settings update thread and one missed-call fetch thread for each
                            // success.
                            ServiceEngine.getInstance().getConfigService().putBoolean(AppConstants.registeredKey, true);
                            ZangiHttpService.getInstance().setCookieFromHeader(rtmpEvent.getMessageType());
                            manager.broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_OK, (short) 1, rtmpEvent.getMessageType()));
                            new AudioSettingsUpdateThread().start();
                            new MissedCallFetchThread().start();

                        }
                        break;
                    // Only a message containing 401 Unauthorized, compared case-insensitively,
                    // resets state to NONE and broadcasts REGISTRATION_NOK. Other failures change
                    // nothing here and are left to the retry loop's 8000 ms check.
                    case RTMP_REG_EVENT_TYPE_REGISTRATION_FAILURE: {
                        String errorMessage = rtmpEvent.getMessageType();
                        if (errorMessage != null && errorMessage.toLowerCase().contains("401 Unauthorized".toLowerCase())) {
                            if (manager.zangiCall != null) {
                                manager.zangiCall.setConnectionState(Connection.ConnectionState.NONE);
                                manager.broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_NOK, (short) 1, rtmpEvent.getMessageType()));
                            }
                        }
                        break;
                    }
                    // TERMINATED makes run() reconnect on its next pass unless it is stopping.
                    case RTMP_REG_EVENT_TYPE_UNREGISTRATION_SUCCESS:
                        if (manager.zangiCall != null) {
                            manager.zangiCall.setConnectionState(Connection.ConnectionState.TERMINATED);
                            manager.broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.UNREGISTRATION_OK, (short) 1, "Register"));
                        }
                        break;
                    // The session is found by its state, not by the event's id: the first active
                    // session that is neither locally held nor using video. The broadcast carries
                    // the event's id with that session's media session.
                    case RTMP_CALL_EVENT_TYPE_OUTGOINGCALL: {
                        AvSession session = AvSession.findSessionBy(new Filter2<AvSession>() {

                            @Override
                            public boolean matches(AvSession s) {
                                // The first active session that is neither locally held nor has
                                // local video is the one reported as outgoing.
                                return s != null && s.isActive() && !s.isLocallyHeld() && !s.getVideoEnabled();
                            }
                        });
                        if (session != null) {
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.OUTGOING, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    case RTMP_EVENT_RESULT_CALL: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent RTMP_EVENT_RESULT_CALL sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.RESULT_CALL, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // A session already accepted is skipped, so a repeated ACCEPTED event does not
                    // broadcast CONNECTED twice. Video-capable sessions move to ANSWERING, and the
                    // others go straight to IN_CALL.
                    case RTMP_CALL_EVENT_TYPE_ACCEPTED: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            if (session.isAccepted()) {
                                break;
                            }
                            Logger.d(TAG, "Connection State = " + session.getConnectionState());
                            session.setConnectionState(Connection.ConnectionState.CONNECTED);
                            session.setRemoteMuted(true);
                            Logger.d(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED broadcastInviteEvent sessionId = " + sessionId);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CONNECTED, session.getMediaSession(), "Register"));
                            if (session.isVideoCapable()) session.setCallState(CallState.ANSWERING);
                            else session.setCallState(CallState.IN_CALL);

                        }
                        break;
                    }

                    // Both event types reach this block, so reasonText becomes User Busy. The
                    // session is terminated, the record gets its call type and traffic bytes, and
                    // it is saved before the BUSY broadcast.
                    case RTMP_CALL_EVENT_TYPE_BUSY_HERE:
                    case RTMP_CALL_EVENT_TYPE_DECLINE: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent BUSY sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            String reasonText = "Call Ending...";
                            if (eventType.equals(RtmpEventType.RTMP_CALL_EVENT_TYPE_BUSY_HERE) || eventType.equals(RtmpEventType.RTMP_CALL_EVENT_TYPE_DECLINE)) {
                                reasonText = "User Busy";
                            }
                            session.setConnectionState(Connection.ConnectionState.TERMINATED);
                            session.setCallState(CallState.TERMINATED);
                            RecentCall recentCall = session.getRecentRecord();
                            // For calls the session marks as outgoing, the record type is changed
                            // before the traffic byte count is attached and the record is saved.
                            if (session.isCallOut()) {
                                recentCall.setType(RecentCallType.ZANGI_OUT);
                            }
                            recentCall.setCallTraffic(ZangiWrapper.getLastCallTrafficBytes());
                            manager.broadcastRecentUpdate(recentCall);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.BUSY, session.getMediaSession(), reasonText));
                        }
                        break;
                    }
                    // Terminates the session and saves its record without a traffic count, then
                    // broadcasts NOCREDIT.
                    case RTMP_CALL_EVENT_TYPE_NOTENOUGHCREDIT: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent NOCREDIT sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            session.setConnectionState(Connection.ConnectionState.TERMINATED);
                            session.setCallState(CallState.TERMINATED);
                            manager.broadcastRecentUpdate(session.getRecentRecord());
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NOCREDIT, session.getMediaSession(), "Call Ending..."));
                        }
                        break;
                    }

                    // Handled under the session's own lock as well as AvSession.LOCK, so code
                    // holding only the session lock sees the state change, record and
                    // ended-locally flag together.
                    case RTMP_CALL_EVENT_TYPE_INCOMPLETEADDRESS: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED IF sessionId = " + sessionId);
                            synchronized (session) {
                                Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED IF synchronized sessionId=" + sessionId);
                                session.setConnectionState(Connection.ConnectionState.TERMINATED);
                                session.setCallState(CallState.TERMINATED);
                                RecentCall recentCall = session.getRecentRecord();
                                if (session.isCallOut()) {
                                    recentCall.setType(RecentCallType.ZANGI_OUT);
                                }
                                recentCall.setCallTraffic(ZangiWrapper.getLastCallTrafficBytes());
                                manager.broadcastRecentUpdate(recentCall);
                                Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED IF setLocalCall sessionId= " + sessionId);
                                session.setEndedLocally(rtmpEvent.isLocal());
                                Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED IF broadcastInviteEvent sessionId=" + sessionId);
                                manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.INCOMPLETEADDRESS, session.getMediaSession(), "Call Ending..."));
                            }
                        }
                        break;
                    }

                    // The three terminating types share this block: it locks the session,
                    // terminates it, saves the record with traffic bytes, stores whether the end
                    // was local and broadcasts TERMINATED.
                    case RTMP_CALL_EVENT_TYPE_CANCELED:
                    case RTMP_CALL_EVENT_TYPE_CLOSED:
                    case RTMP_CALL_EVENT_TYPE_NOSUCHCALL: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED IF sessionId = " + sessionId);
                            synchronized (session) {
                                Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED IF synchronized sessionId=" + sessionId);
                                session.setConnectionState(Connection.ConnectionState.TERMINATED);
                                session.setCallState(CallState.TERMINATED);
                                RecentCall recentCall = session.getRecentRecord();
                                if (session.isCallOut()) {
                                    recentCall.setType(RecentCallType.ZANGI_OUT);
                                }
                                recentCall.setCallTraffic(ZangiWrapper.getLastCallTrafficBytes());
                                manager.broadcastRecentUpdate(recentCall);
                                Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED IF setLocalCall sessionId= " + sessionId);
                                session.setEndedLocally(rtmpEvent.isLocal());
                                Logger.d(TAG, "PING-PONG OnRtmpEvent TERMINATED IF broadcastInviteEvent sessionId=" + sessionId);
                                manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.TERMINATED, session.getMediaSession(), "Call Ending..."));
                            }
                        }
                        break;
                    }

                    // Terminates the session under its lock and saves its record before
                    // broadcasting CLOSE_ANSWERING.
                    case RTMP_STATUS_CLOSE_ANSWERING: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_CLOSE_ANSWERING sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            synchronized (session) {
                                session.setConnectionState(Connection.ConnectionState.TERMINATED);
                                session.setCallState(CallState.TERMINATED);
                                manager.broadcastRecentUpdate(session.getRecentRecord());
                                manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CLOSE_ANSWERING, session.getMediaSession(), "Register"));
                            }
                        }
                        break;
                    }
                    // Besides terminating the session it starts a new CallFailedCheckThread, which
                    // probes the link once and either closes the connecting toast or asks for a
                    // push wake.
                    case RTMP_STATUS_CLOSE_CALL_RESULT: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_CLOSE_CALL_RESULT sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            synchronized (session) {
                                session.setConnectionState(Connection.ConnectionState.TERMINATED);
                                session.setCallState(CallState.TERMINATED);
                                manager.broadcastRecentUpdate(session.getRecentRecord());
                                manager.startCallFailedCheck();
                                manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.CLOSE_CALL_RESULT, session.getMediaSession(), "Register"));

                            }
                        }
                        break;
                    }
                    // Only the sessions that pass the check below are ended; their record gets the
                    // last call's traffic bytes before NO_AUDIO is broadcast.
                    case RTMP_STATUS_EVENT_NOAUDIO: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_NOAUDIO sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            // Missing audio ends only audio calls not held locally; video and
                            // locally held sessions ignore this event.
                            if (session.getVideoEnabled() || session.isLocallyHeld())
                                break;

                            session.setConnectionState(Connection.ConnectionState.TERMINATED);
                            session.setCallState(CallState.TERMINATED);
                            RecentCall recentCall = session.getRecentRecord();
                            recentCall.setCallTraffic(ZangiWrapper.getLastCallTrafficBytes());
                            manager.broadcastRecentUpdate(recentCall);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NO_AUDIO, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Marks that audio has arrived for the session and broadcasts AUDIO, without
                    // changing its state.
                    case RTMP_STATUS_EVENT_AUDIO: {
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            Logger.d(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_AUDIO sessionId=" + sessionId);
                            session.setAudioReceived(true);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.AUDIO, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Terminates the session and saves its record without a traffic count, then
                    // broadcasts FAILED.
                    case RTMP_CALL_EVENT_TYPE_FAILED: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent FAILED sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            session.setConnectionState(Connection.ConnectionState.TERMINATED);
                            session.setCallState(CallState.TERMINATED);
                            manager.broadcastRecentUpdate(session.getRecentRecord());
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.FAILED, session.getMediaSession(), "Register"));

                        }
                        break;
                    }
                    // Stores the event's message text on the session as call info before
                    // broadcasting INFO.
                    case RTMP_CALL_EVENT_TYPE_STATUS: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent INFO sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            Logger.d(TAG,"RTMP_CALL_EVENT_TYPE_STATUS Session"+ session);
                            Logger.d(TAG,"RTMP_CALL_EVENT_TYPE_STATUS Session Id"+ session.getSessionKey());
                            session.setCallInfo(rtmpEvent.getMessageType());
                            Logger.d(TAG,"RTMP_CALL_EVENT_TYPE_STATUS INFO"+ rtmpEvent.getMessageType());
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.INFO, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Only the call state becomes TERMINATED; the connection state is left
                    // unchanged, so a later terminating event still passes the not-TERMINATED
                    // check for this session.
                    case RTMP_CALL_EVENT_TYPE_REQUESTTIMEOUT: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent REQUEST_TIME_OUT sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            session.setCallState(CallState.TERMINATED);
                            manager.broadcastRecentUpdate(session.getRecentRecord());
                            Logger.d(TAG, "PING-PONG OnRtmpEvent REQUEST_TIME_OUT broadcastInviteEvent sessionId=" + sessionId);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.REQUEST_TIME_OUT, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // As with REQUESTTIMEOUT, only the call state changes; the record gets the
                    // last call's traffic bytes before NOT_FOUND is broadcast.
                    case RTMP_CALL_EVENT_TYPE_NOT_FOUND: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent NOT_FOUND sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            session.setCallState(CallState.TERMINATED);

                            RecentCall recentCall = session.getRecentRecord();
                            recentCall.setCallTraffic(ZangiWrapper.getLastCallTrafficBytes());
                            manager.broadcastRecentUpdate(recentCall);
                            Logger.d(TAG, "PING-PONG OnRtmpEvent NOT_FOUND broadcastInviteEvent sessionId=" + sessionId);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.NOT_FOUND, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Two types share this block; the connection state is left unchanged, so a
                    // later terminating event can still act on the session.
                    case RTMP_CALL_EVENT_TYPE_TEMPORARILY_UNAVAILABLE:
                    case RTMP_CALL_EVENT_TYPE_NOT_ACCEPTABLE_HERE: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent UNAVAILABLE sessionId=" + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            session.setCallState(CallState.TERMINATED);
                            RecentCall recentCall = session.getRecentRecord();
                            recentCall.setCallTraffic(ZangiWrapper.getLastCallTrafficBytes());
                            manager.broadcastRecentUpdate(recentCall);
                            Logger.d(TAG, "PING-PONG OnRtmpEvent UNAVAILABLE broadcastInviteEvent sessionId=" + sessionId);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(sessionId, InviteEventType.UNAVAILABLE, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Builds a short-lived incoming session only to derive the remote id, contact
                    // name and duration for a MISSED record. It then closes and releases the
                    // session and wakes anything waiting on it.
                    case RTMP_CALL_EVENT_TYPE_MISSEDCALL: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent MISSEDCALL sessionId=" + sessionId);

                        RecentCall recentCall = new RecentCall();

                        AvSession session = AvSession.createIncoming(new CallWrapper(sessionId), MediaKind.rtmp_media_audiovideo, number,
                                displayName);

                        String reNumber = session.getRemoteId();
                        // For remote ids starting with 87 or +87, the record shows the session's
                        // contact name instead when that name matches a stored contact, a
                        // conversation or at least one stored message.
                        if (reNumber.startsWith("87") || reNumber.startsWith("+87")) {
                            ZangiContact contact = ServiceEngine.getInstance().getContactService().getContactByNumber(session
                                    .getContactName());
                            StorageService storage = ServiceEngine.getInstance().getChatService();

                            if (contact != null || storage.getConversation(session.getContactName()) != null
                                    || storage.getMessages(session.getContactName() + "@msg.chat.example", 1, 0).size() > 0) {
                                reNumber = session.getContactName();
                            }
                        }

                        recentCall.setContactName(session.getContactName());
                        recentCall.setNumber(reNumber);
                        recentCall.setDuration(session.getDuration());
                        recentCall.setType(RecentCallType.MISSED);
                        manager.broadcastRecentUpdate(recentCall);
                        session.setCallState(CallState.TERMINATED);
                        AvSession.closeAndReleaseSession(session);
                        synchronized (session) {
                            session.notifyAll();
                        }
                        break;
                    }
                    // mediaType is set to audiovideo, so the first case group handles the event. A
                    // session already created for this id is only marked as no longer
                    // push-pending, and is hung up if it has already terminated. Otherwise a new
                    // session is created when the device is free, or the call is logged as missed.
                    case RTMP_CALL_EVENT_TYPE_INCOMING: {
                        Logger.d(TAG, "PING-PONG OnRtmpEvent INCOMING sessionId = " + sessionId);
                        MediaKind mediaType = MediaKind.rtmp_media_audiovideo;
                        switch (mediaType) {
                            case rtmp_media_audiovideo:
                            case rtmp_media_audio:
                            case rtmp_media_video:
                                // Same substitution as for missed calls: a number starting with 87
                                // is replaced by the non-empty display name when that name matches
                                // a contact, a conversation or a stored message.
                                if (number.startsWith("87") && !"".equals(rtmpEvent.getDisplayName())) {
                                    ZangiContact contact = ServiceEngine.getInstance().getContactService().getContactByNumber(rtmpEvent
                                            .getDisplayName());
                                    StorageService storage = ServiceEngine.getInstance().getChatService();

                                    if (contact != null || storage.getConversation(rtmpEvent.getDisplayName()) != null
                                            || storage.getMessages(rtmpEvent.getDisplayName() + "@msg.chat.example", 1, 0).size() > 0) {
                                        number = rtmpEvent.getDisplayName();
                                    }
                                    Logger.e(TAG, "Local contact " + contact);
                                }
                                AvSession session1 = AvSession.getSessionById(sessionId);
                                if (session1 != null) {

                                    session1.setPushPending(false);

                                    switch (session1.getState()) {
                                        case TERMINATED:
                                            Logger.e(TAG, "Terminated call from push");
                                            Logger.d(TAG, "PING-PONG Terminated call from push sessionId = " + sessionId);
                                            session1.hangUp();
                                            break;
                                        default:
                                            break;
                                    }
                                } else {

                                    TelephonyManager telephonyManager = (TelephonyManager) ZangiApplication.getContext().getSystemService(
                                            ZangiApplication.getContext().TELEPHONY_SERVICE);

                                    // No session of its own and an idle telephony call state are
                                    // both needed; in any other case the caller gets the busy path
                                    // below.
                                    if (AvSession.getSessionCount() <= 0 &&
                                            telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                        AvSession session = AvSession.createIncoming(new CallWrapper(sessionId), mediaType, number, displayName);
                                        Logger.e(TAG, "!!!!! Incoming session " + session);
                                        Logger.d(TAG, "PING-PONG Broadcast INCOMING sessionId = " + sessionId);
                                        manager.broadcastInviteEvent(new ZangiInviteEventArgs(session.getSessionKey(), InviteEventType.INCOMING, session.getMediaSession(), "Register"));
                                        // The INCOMING broadcast goes out before sendCallStart(),
                                        // so receivers already hold the session key when the call
                                        // starts.
                                        session.sendCallStart();
                                    } else {
                                        // busy: record the call as missed and release the session
                                        AvSession session = AvSession.createIncoming(new CallWrapper(sessionId), mediaType, number, displayName);
                                        recentService = new RecentsManager();
                                        RecentCall recentCall = new RecentCall();
                                        recentCall.setNumber(session.getRemoteId());
                                        recentCall.setDuration(session.getDuration());
                                        recentCall.setType(RecentCallType.MISSED);
                                        recentService.addRecent(recentCall, true);
                                        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge"));
                                        Logger.d(TAG, "PING-PONG releaseSession sessionId = " + sessionId);
                                        AvSession.closeAndReleaseSession(session);
                                        session.hangUp();
                                    }
                                }
                                break;
                            default:
                                Logger.e(TAG, "Invalid media type");
                                return 0;
                        }
                        break;
                    }

                    // Both ringing types broadcast the same RINGING event, keyed by the session's
                    // own key.
                    case RTMP_CALL_EVENT_TYPE_RINGING:
                    case RTMP_CALL_EVENT_TYPE_RINGING_WM: {
                        Logger.d(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            Logger.d(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = " + sessionId);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(session.getSessionKey(), InviteEventType.RINGING, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Remote hold is ignored for sessions with video enabled; the others are put
                    // on hold before REMOTE_HOLD is broadcast.
                    case RTMP_CALL_EVENT_TYPE_REMOTE_HOLD: {
                        Logger.d(TAG, "PING-PONG REMOTE_HOLD sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED && !session.getVideoEnabled()) {
                            Logger.d(TAG, "PING-PONG REMOTE_HOLD REMOTE_HOLD=TRUE sessionId = " + sessionId);
                            session.remoteHold2();
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(session.getSessionKey(), InviteEventType.REMOTE_HOLD, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Mirrors the REMOTE_HOLD case, including ignoring sessions with video
                    // enabled.
                    case RTMP_CALL_EVENT_TYPE_REMOTE_UNHOLD: {
                        Logger.d(TAG, "PING-PONG REMOTE_RESUME sessionId = " + sessionId);
                        AvSession session1 = AvSession.getSessionById(sessionId);
                        if (session1 != null && session1.getConnectionState() != Connection.ConnectionState.TERMINATED && !session1.getVideoEnabled()) {
                            Logger.d(TAG, "PING-PONG REMOTE_HOLD REMOTE_RESUME=TRUE sessionId = " + sessionId);
                            session1.remoteUnHold2();
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(session1.getSessionKey(), InviteEventType.REMOTE_RESUME, session1.getMediaSession(), "Register"));
                        }
                        break;
                    }

                    // Confirms a local hold request by broadcasting LOCAL_HOLD_OK for a session
                    // that has not terminated.
                    case RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK: {
                        Logger.d(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            Logger.d(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK broadcastInviteEvent sessionId = " + sessionId);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(session.getSessionKey(), InviteEventType.LOCAL_HOLD_OK, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Confirms a local resume request by broadcasting LOCAL_RESUME_OK for a
                    // session that has not terminated.
                    case RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK: {
                        Logger.d(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK sessionId = " + sessionId);
                        AvSession session = AvSession.getSessionById(sessionId);
                        if (session != null && session.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            Logger.d(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK broadcastInviteEvent sessionId = " + sessionId);
                            manager.broadcastInviteEvent(new ZangiInviteEventArgs(session.getSessionKey(), InviteEventType.LOCAL_RESUME_OK, session.getMediaSession(), "Register"));
                        }
                        break;
                    }
                    // Starts the session's video consumer when the server reports its media is
                    // ready.
                    case RTMP_STATUS_EVENT_INITMEDIA: {
                        Logger.d(TAG, "PING-PONG RTMP_STATUS_EVENT_INITMEDIA sessionId = " + sessionId);
                        AvSession session3 = AvSession.getSessionById(sessionId);
                        if (session3 != null && session3.getConnectionState() != Connection.ConnectionState.TERMINATED) {
                            session3.startVideoConsumer();
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
            return 0;
        }
    }

    /**
     * Forwards to EventTimeOutThread, which reports the new reachability to the wrapper and
     * reconnects. Before isAvailable() or after isEnabled() this only logs.
     */
    @Override
    public synchronized void networkChange() {
        if (eventTimeOutThread != null) {
            eventTimeOutThread.networkChange();
        }
        Logger.d(TAG, "networkChange()");
    }

    /**
     * Resets the backoff and passes the mode to both threads. AlarmThread.setBackgroundMode()
     * forwards it to EventTimeOutThread again, so that thread gets the same value twice; after a
     * foreground-to-background switch the second call finds no change.
     */
    @Override
    public void onBackgroundChanged(boolean on) {
        background = on;
        Logger.d(TAG, "setBackgroundMode");
        resetReconnectDelay();
        if (eventTimeOutThread != null) {
            eventTimeOutThread.setBackgroundMode(on);
        }
        if (alarmThread != null) {
            alarmThread.setBackgroundMode(background);
        }
    }

    /**
     * Restarts the 7000 ms check window only when not registered and the argument is false;
     * otherwise it does nothing.
     */
    @Override
    public void setBackground(boolean isMuted) {
        if (!isRegistered() && !isMuted) {
            lastCheckTimeMillis = new Date().getTime();
            Logger.d(TAG, "CHECK_PHASE setBackgroundMode lastCheckTimeMillis = " + lastCheckTimeMillis);
        }
    }

    /**
     * Start sequence; repeat calls return true while started or starting, checked and set under
     * AvSession.LOCK. It broadcasts REGISTRATION_INPROGRESS, restarts the check window, creates
     * the handler, starts the three threads and returns true on every path.
     */
    @Override
    public boolean isAvailable() {
        Logger.d(TAG, "start()");
        synchronized (AvSession.LOCK) {
            if (started || starting) {
                return true;
            }
            starting = true;
        }
        Logger.d(TAG, "starting...");
        broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_INPROGRESS, (short) 1, "Trying to login"));
        lastCheckTimeMillis = new Date().getTime();
        Logger.d(TAG, "CHECK_PHASE start() lastCheckTimeMillis = " + lastCheckTimeMillis);
        if (handler == null) {
            createHandler();
        }

        if (handler == null) {
            Looper.prepare();
            createHandler();
            Looper.loop();
        }
        // EventTimeOutThread must exist before the other two are built, because both keep its
        // reference for reconnect() and wakeFromPush().
        eventTimeOutThread = new EventTimeOutThread(handler);
        eventTimeOutThread.start();

        wakeFromPushThread = new WakeFromPushThread(eventTimeOutThread);
        wakeFromPushThread.start();

        alarmThread = new AlarmThread(eventTimeOutThread);
        alarmThread.start();

        // started becomes true only after all threads exist, so the event listener drops events
        // until the threads it uses are in place.
        starting = false;
        started = true;
        return true;
    }

    /**
     * Sends the invite event as an Intent with the args under ZangiInviteEventArgs.EXTRA_ARGS and
     * a sipCode extra that is always 0.
     */
    private void broadcastInviteEvent(ZangiInviteEventArgs args) {
        Intent intent = new Intent("com.zalrebex.vauxtalk.ACTION_INVITE_EVENT");
        intent.putExtra(ZangiInviteEventArgs.EXTRA_ARGS, args);
        intent.putExtra("sipCode", 0);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Sends the registration event as an Intent limited to the app's own package.
     */
    private void broadcastRegistrationEvent(ZangiRegistrationEventArgs args) {
        Intent intent = new Intent("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED");
        intent.setPackage(ZangiApplication.getContext().getPackageName());
        intent.putExtra(ZangiRegistrationEventArgs.EXTRA_ARGS, args);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Receivers must read the toast args under ZangiRegistrationEventArgs.EXTRA_ARGS, because that
     * is the key used here.
     */
    private void broadcastToastEvent(ZangiToastEventArgs args) {
        Intent intent = new Intent(ZangiToastEventArgs.ACTION_ZANGI_TOAST_EVENT);
        intent.putExtra(ZangiRegistrationEventArgs.EXTRA_ARGS, args);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Delegates to zangiCall; run() passes false when the background socket is disabled and true
     * when the thread ends.
     */
    public boolean unregister(boolean forceUnregister) {
        return zangiCall.unregister(forceUnregister);
    }

    /**
     * Stop sequence; repeat calls return true when not started or already stopping. It stops
     * WakeFromPushThread and AlarmThread without waiting, then stops and joins EventTimeOutThread
     * so its final unregister(true) ends before the handler is cleared. With no threads it
     * unregisters directly. It returns true on every path.
     */
    @Override
    public boolean isEnabled() {
        Logger.d(TAG, "stop()");

        synchronized (AvSession.LOCK) {
            if (!started || stopping) {
                return true;
            }

            stopping = true;
        }
        Logger.i(TAG, "stopping...");

        if (eventTimeOutThread != null) {
            wakeFromPushThread.stopThread();
            wakeFromPushThread = null;
            eventTimeOutThread.stopThread();
            alarmThread.stopThread();
            alarmThread = null;
            try {
                eventTimeOutThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            eventTimeOutThread = null;
        } else {
            unregister(true);
        }

        if (handler != null) {
            // Drops queued handler messages, so no INPROGRESS or CONNECTION_NOK broadcast is sent
            // after the stop.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        // Flags are reset last, so a parallel isAvailable() returns early until the teardown is
        // done.
        stopping = false;
        started = false;
        return true;
    }

    /**
     * Registered means zangiCall exists and reports itself connected; the probe threads check this
     * before looking at a ping.
     */
    @Override
    public boolean isRegistered() {
        return zangiCall != null && zangiCall.isConnected();
    }

    @Override
    public boolean isOnline() {
        return getProfileService().isOnline();
    }

    /**
     * True for 7000 ms after the check window starts. Example: window start 10000, now 16999 gives
     * true; now 17000 gives false.
     */
    @Override
    public boolean isFirstCheckPhaseEnabled() {
        return (new Date().getTime() - lastCheckTimeMillis) < 7000L;
    }

    /**
     * Milliseconds left in the 7000 ms window, clamped to 1 when the window is over or when more
     * than 7000 is left after the clock moved back. Example: start 10000, now 12500 gives 4500;
     * now 18000 gives -1000, which becomes 1.
     */
    @Override
    public long getFirstCheckPhaseActualDuration() {
        long actualDuration = (lastCheckTimeMillis + 7000L) - new Date().getTime();
        Logger.d(TAG, "CHECK_PHASE actualDuration = " + actualDuration);
        if (actualDuration <= 0 || actualDuration > 7000L) {
            actualDuration = 1;
        }
        return actualDuration;
    }

    /**
     * The second phase lasts 5000 ms longer than what is left of the first. Example: 4500 left
     * gives 9500; after the window ends it gives 5001.
     */
    @Override
    public long getSecondCheckPhaseActualDuration() {
        return (getFirstCheckPhaseActualDuration() + 5000L);
    }

    /**
     * Returns false without connecting when the device has no network. It reads host, identity,
     * screen size, push and presence settings from stored preferences and passes them with the
     * port to zangiCall.connect(). Its result is connect()'s own; connectRtmp() judges the
     * connection later from zangiCall's state.
     */
    public boolean startRtmp(boolean isForeground, int port) {
        if (!ZangiApplication.isNetworkConnected()) {
            return false;
        }
        Logger.i(TAG, "prepare()");
        Logger.d(TAG, "startRtmp bgMode=" + isForeground);
        String sipAddress = getNetworkEngine().getString("SIP_HOST.com.beint.zangi.core.c.b", "");
        String sipUsername = getNetworkEngine().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        String sipPassword = getNetworkEngine().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.DEFAULT_PASSWORD);
        String longId = getNetworkEngine().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
        // The device id is created only once and stored, so later logins send the same value.
        if (longId == null) {
            longId = UUID.randomUUID().toString();
            getNetworkEngine().putString("PHONE_UDID.com.beint.zangi.core.c.b", longId, true);
        }
        int width = getNetworkEngine().getInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", 480);
        int height = getNetworkEngine().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 640);

        String rtmpHost = getNetworkEngine().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null);
        Logger.d(TAG, "!!!!!ZVC rtmpHost before " + rtmpHost);
        // When no host is stored under this key, the same key is read again with a built-in
        // default.
        if (rtmpHost == null) {
            rtmpHost = getNetworkEngine().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", "media.example");
        }
        Logger.d(TAG, "!!!!!rtmpHost=" + rtmpHost);

        // The chat service value takes priority, falling back to the config service value and then
        // to AppConstants.joinPushDefault.
        boolean pushNotification = ServiceEngine.getInstance().getChatService().getBoolean(AppConstants.joinPushKey, ServiceEngine.getInstance().getConfigService().getBoolean(AppConstants.joinPushKey, AppConstants.joinPushDefault));
        String pushToken = getNetworkEngine().getString(PreferenceKeys.REGISTRATION_ID, null);

        // Same two-level lookup as for push: the chat service value first, then the network engine
        // value, defaulting to true.
        boolean showOnlineStatus = ServiceEngine.getInstance().getChatService().getBoolean("SHOW_ONLINE_STATUS", getNetworkEngine().getBoolean("SHOW_ONLINE_STATUS", true));

        boolean result = zangiCall.connect(rtmpHost, port, longId, sipAddress, sipUsername, sipPassword, pushToken, width, height, showOnlineStatus, pushNotification, isForeground);
        if (!result) {
            Logger.e(TAG, "!!!!!Failed to send Prepare request");
        }
        return result;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Returns NONE instead of failing when zangiCall is null, so run() treats that case as not
     * connected.
     */
    public ConnectionState getConnectionState() {
        return zangiCall != null ? zangiCall.getConnectionState() : ConnectionState.NONE;
    }

    /**
     * A null record is skipped. Otherwise the record is saved and two Intents refresh the recent
     * list and its badge.
     */
    private void broadcastRecentUpdate(RecentCall recent) {
        if (recent != null) {
            ServiceEngine.getInstance().getRecentService().addRecent(recent, true);
            ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.UPDATE_RECENT_LIST_UI_KEY"));
            ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenRecent.badge"));
        }
    }

    /**
     * Starts a new one-shot thread on each call, bound to the current EventTimeOutThread.
     */
    private void startCallFailedCheck() {
        new CallFailedCheckThread(eventTimeOutThread).start();
    }

    /**
     * Push wake entry. It marks rtmpConnected so the next connect starts on port 1945, resumes
     * WakeFromPushThread to probe the link, and sets EventTimeOutThread's pending flag before
     * resuming AlarmThread. The threads are skipped when null.
     */
    @Override
    public void register() {
        Logger.d(TAG, "wakeFromPush()");
        rtmpConnected = true;
        if (wakeFromPushThread != null) {
            wakeFromPushThread.wakeFromPush();
        }
        if (alarmThread != null) {
            eventTimeOutThread.wakeFromPushPending = true;
            alarmThread.resumeThread();
        }
    }

    /**
     * Resumes AlarmThread so it pings again; it has no effect before isAvailable() or after
     * isEnabled().
     */
    @Override
    public void onAlarmWakeUp() {
        Logger.d(TAG, "ALARM RECEIVER tryToSendPing()");
        if (alarmThread != null) {
            alarmThread.resumeThread();
        }
    }

    /**
     * Brings the backoff back to its 3000 ms base; called on a push wake and on every background
     * change.
     */
    public static void resetReconnectDelay() {
        reconnectDelayMs = 3000L;
    }

    /**
     * Example with ports [1945, 443]: after a success the index resets to 0 and 1945 is used.
     * After a failure, index 0 moves to 1 and 443 is used, and index 1 moves to 2, which wraps to
     * 0 and gives 1945.
     */
    private int nextPort() {
        int port;
        if (rtmpConnected) {
            portIndex = 0;
            port = ports.get(portIndex);
        } else {
            portIndex++;
            if (portIndex == portCount) {
                portIndex = 0;
            }
            port = ports.get(portIndex);
        }
        return port;
    }

    /**
     * Bound to the main looper, so the broadcasts run on the main thread whatever thread sent the
     * message. Message 1 gives REGISTRATION_INPROGRESS, and any other value, such as the 0 sent
     * when offline, gives CONNECTION_NOK.
     */
    private void createHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_INPROGRESS, (short) 1, "Trying to login"));
                } else {
                    broadcastRegistrationEvent(new ZangiRegistrationEventArgs(RegistrationEventType.CONNECTION_NOK, (short) 1, "Connection lost"));
                }
            }
        };
    }
}
