/*
 * Receives decoded video from a native consumer wrapper and renders it on a GL surface owned by a
 * dedicated preview thread. The wrapper calls into ConsumerCallback, which forwards lifecycle
 * calls to the private callback methods and frame data to sendFrame. sendFrame posts each frame to
 * VideoHandler, which runs on the preview thread's looper and draws through the renderer. A
 * watchdog thread, started by the first frame, measures the gap since lastFrameTime and posts
 * poor-connection or stop messages to the same handler. Frames are drawn only after startPreview
 * has installed surfaceView and handler; before that they are dropped, and state changes are
 * announced as broadcasts.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.MediaPluginEventState;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiMediaPluginEventArgs;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.media.video.VideoFrame;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.ConsumerWrapper;
import com.zalrebex.zangi.core.wrapper.ProxyVideoConsumerCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.ref.WeakReference;

public class VideoConsumer extends AudioProducer {
   
    private static final String TAG = VideoConsumer.class.getCanonicalName();
    /**
     * Created lazily by sendFrame and set back to null by the watchdog itself when it exits, so
     * the next frame after a timeout starts a fresh watchdog.
     */
    private Thread watchDog = null;
    /**
     * Wall-clock time of the latest sendFrame call, written under this object's lock; the watchdog
     * compares it against the two thresholds below.
     */
    private long lastFrameTime;
    /**
     * A gap longer than this ends the watchdog and stops the video; it is also the watchdog's
     * initial wait before its first check.
     */
    private final int WATCHDOG_TIMEOUT_MS = 11000;
    /**
     * Gaps between this and the timeout (6 to 11 seconds) trigger a poor-connection message.
     */
    private final int POOR_THRESHOLD_MS = 6000;
    /**
     * Looper of the current preview thread; quitting it ends that thread's message loop.
     */
    private Looper looper;
    private VideoHandler handler;
    /**
     * Message codes for VideoHandler; a frame message built with obtainMessage() carries a what of
     * 0, which matches none of these and so reaches the drawing branch.
     */
    private final int MSG_STOP = 1;
    private final int MSG_FRAME = 33;
    private final int MSG_POOR_CONNECTION = 11;
    private ConsumerWrapper wrapper;
    /**
     * Kept as a field so stopVideo and the handler can reset its once-per-run media-update flag.
     */
    private final ConsumerCallback consumerCallback;
    private NativeGL20RendererYUV renderer;
    /**
     * PreviewThread sets this and renderer to the same object, which must therefore be a
     * GLSurfaceView; a non-null value marks a running preview for startPreview and the draw paths.
     */
    private GLSurfaceView surfaceView;
    private boolean fullScreen;
    /**
     * Set after a poor-connection event with "true" was broadcast, so the next null-frame message
     * broadcasts the matching "false" once.
     */
    private boolean poorConnection = false;

    public VideoConsumer(ConsumerWrapper wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
        consumerCallback = new ConsumerCallback(this);
        // Registering the callback routes the wrapper's lifecycle and frame calls into this
        // instance.
        this.wrapper.setCallback(consumerCallback);
    }

    private int prepareCallback3(int pluginId, int videoWidth, int videoHeight) {
        Logger.info(TAG, "prepareCallback(" + pluginId + "," + videoWidth + "," + videoHeight + ")");
        // Reads a boolean setting, defaulting to true when it is absent.
        fullScreen = ServiceEngine.getInstance().getConfigService().getBoolean("GENERAL_FULL_SCREEN_VIDEO.com.beint.zangi.core.c.b", true);
        prepared = true;
        return 0;
    }

    private int sendFrame(final VideoFrame frame) {
        int ret = 0;
        synchronized (this) {
            // Stamped before any state check, so the watchdog counts even frames that are dropped
            // below.
            lastFrameTime = System.currentTimeMillis();
        }
        if(watchDog == null) {
            watchDog = new WatchDogThread(this);
            watchDog.start();
        }
        // Read once: the preview thread clears the field when its looper exits.
        final VideoHandler frameHandler = handler;
        // Frames before the inherited ready flag is set are rejected with -1; with no preview
        // surface or handler yet they are dropped and 0 is returned.
        if (!ready) {
            ret = -1;
            Logger.error(TAG, "Invalid state");
        }
        else if (surfaceView == null || frameHandler == null);
        else if (frame != null) {
            // A real frame rides in msg.obj with the default what of 0; a null frame is sent as
            // MSG_FRAME instead, which draws with a null frame.
            Message msg = frameHandler.obtainMessage();
            msg.obj = frame;
            frameHandler.sendMessage(msg);
        }
        else frameHandler.sendEmptyMessage(MSG_FRAME);
        return ret;
    }

    //-------------------------------------------------------------------

    private synchronized void drawFrame(VideoFrame frame) {
        // Synchronized like clearFrame and stopCallback, so a draw does not overlap a stop that
        // clears surfaceView.
        if (renderer == null || surfaceView == null);
        else renderer.drawFrame(frame);
    }

    //-------------------------------------------------------------------

    private int startCallback() {
        Logger.info(TAG, "startCallback");
        playing = true;
        return 0;
    }

    //-------------------------------------------------------------------

    private int consumeCallback() {
        int ret = 0;

        if (!ready) {
            ret = -1;
            Logger.error(TAG, "Invalid state1");
        }
        else if (surfaceView == null);
        return ret;
    }

    //-------------------------------------------------------------------

    private int pauseCallback() {
        Logger.info(TAG, "pauseCallback");
        paused = true;
        return 0;
    }

    //-------------------------------------------------------------------

    private synchronized void clearFrame() {
        if (renderer == null || surfaceView == null);
        else renderer.clearFrame();
    }

    //-------------------------------------------------------------------

    public synchronized int stopCallback() {
        Logger.info(TAG, "stopCallback");
        playing = false;
        // Quitting the looper lets PreviewThread's Looper.loop return, after which that thread
        // clears handler; clearing surfaceView lets a later startPreview proceed.
        if (looper != null) {
            looper.quit();
            looper = null;
        }
        surfaceView = null;
        return 0;
    }
    
    //-------------------------------------------------------------------
    
    public final void startPreview(Context context, NativeGL20RendererYUV renderer) {
        // A preview that is already running is logged and left as it is.
        if (surfaceView != null)
            Logger.error(TAG, "Invalid state2");
        else {
            // A looper left by an earlier preview thread is quit before a new thread is started.
            if (looper != null) {
                looper.quit();
                looper = null;
            }

            final Thread t = new PreviewThread(this, context, renderer);
            t.setPriority(Thread.MAX_PRIORITY);
            // The caller blocks on the thread's monitor until PreviewThread has set surfaceView
            // and renderer and called notify; the handler is installed just after that, so
            // sendFrame may still find it null for a moment.
            synchronized (t) {
                t.start();
                try {
                    t.wait(); // wait for thread to actually start
                } catch (InterruptedException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        }
        Logger.error(TAG, "mPreview = " + surfaceView);
    }

    //-------------------------------------------------------------------

    private static final class PreviewThread extends Thread {
        /**
         * Weak references let the consumer, context and renderer be collected while the thread
         * lives; run gives up if the consumer or context is already gone.
         */
        private WeakReference<VideoConsumer> owner;
        private WeakReference<Context> contextRef;
        private WeakReference<NativeGL20RendererYUV> rendererRef;

        public PreviewThread(VideoConsumer owner, Context context, NativeGL20RendererYUV renderer) {
            super("VideoConsumer PreviewThread");
            this.owner = new WeakReference<VideoConsumer>(owner);
            this.contextRef = new WeakReference<Context>(context);
            this.rendererRef = new WeakReference<NativeGL20RendererYUV>(renderer);
        }

        @Override
        public void run() {
            final VideoConsumer consumer = owner.get();
            if (consumer != null) {
                final Context context = contextRef.get();
                if (context == null) {
                    return;
                }
                else Looper.prepare();

                consumer.looper = Looper.myLooper();

                //setup the UI components
                synchronized (this) {
                    consumer.surfaceView = consumer.renderer = rendererRef.get();
                    notify(); // notify() should be done inside synchronized()
                }
                // Created after Looper.prepare, so the handler binds to this thread's looper and
                // every message is handled on this thread.
                final VideoHandler videoHandler = new VideoHandler(consumer);
                consumer.handler = videoHandler;

                // Blocks handling messages until stopCallback or a later startPreview quits this
                // looper.
                Looper.loop();
                // Clears the field only if no newer preview thread has replaced the handler
                // meanwhile.
                if (consumer.handler == videoHandler) {
                    consumer.handler = null;
                }
                Logger.info(TAG, "VideoConsumer::Looper::exit");
            }
        }

    }

    //-------------------------------------------------------------------

    private static final class VideoHandler extends Handler {
        private WeakReference<VideoConsumer> owner;

        public VideoHandler(final VideoConsumer owner) {
            this.owner = new WeakReference<VideoConsumer>(owner);
        }

        @Override
        public void handleMessage(final Message msg) {
            final VideoConsumer consumer = owner.get();
            if (consumer != null) {
                // The active session, if any, supplies the key and media session for every
                // broadcast below; without one the events are skipped but clearing and drawing
                // still happen.
                AvSession s = AvSession.getActiveSession();
                if (msg.what == consumer.MSG_STOP) {
                    // Clears the picture and rearms the once-per-run MEDIA_UPDATED flag, then
                    // reports that media stopped.
                    consumer.clearFrame();
                    if(s!= null) {
                        consumer.consumerCallback.resetMediaUpdate();
                        consumer.broadcastInvite(new ZangiInviteEventArgs(s.getSessionKey(), InviteEventType.MEDIA_UPDATED, s.getMediaSession(), "false"));
                    }
                } else if (msg.what == consumer.MSG_FRAME) {
                    // The first null-frame message after a poor-connection report broadcasts the
                    // recovery ("false") once.
                    if(consumer.poorConnection && s != null) {
                        consumer.broadcastInvite(new ZangiInviteEventArgs(s.getSessionKey(), InviteEventType.POOR_CONNECTION, s.getMediaSession(), "false"));
                        consumer.poorConnection = false;
                    }
                    consumer.drawFrame(null);
                } else if (msg.what == consumer.MSG_POOR_CONNECTION) {
                    if(s != null) {
                        // The flag is set only when the "true" event was actually broadcast, so a
                        // recovery is never reported without one.
                        consumer.poorConnection = true;
                        consumer.broadcastInvite(new ZangiInviteEventArgs(s.getSessionKey(), InviteEventType.POOR_CONNECTION, s.getMediaSession(), "true"));
                    }
                    Logger.warn(TAG, "POOR_CONNECTION!!!!!!!!! broadcast");
                } else {
                    // Reached by frame messages from sendFrame, whose what is 0.
                    VideoFrame frame = (VideoFrame) msg.obj;
                    consumer.drawFrame(frame);
                }
            }
        }

    }

    void broadcastInvite(ZangiInviteEventArgs inviteArgs){
            // Wraps the event in an intent with the invite action and a fixed sipCode of 0 and
            // sends it through the application context.
            Intent broadcast = new Intent("com.zalrebex.vauxtalk.ACTION_INVITE_EVENT");
            broadcast.putExtra(ZangiInviteEventArgs.EXTRA_ARGS, inviteArgs);
            broadcast.putExtra("sipCode", 0);
            ZangiApplication.getContext().sendBroadcast(broadcast);
    }

    //-------------------------------------------------------------------

    private static final class ConsumerCallback extends ProxyVideoConsumerCallback {
        /**
         * True after MEDIA_UPDATED "true" was broadcast for the current run; both videoHandler
         * overloads check it, so the event goes out once until resetMediaUpdate.
         */
        private boolean mediaUpdateSent;
        public boolean isMediaUpdateSent() {
            return mediaUpdateSent;
        }

        public void resetMediaUpdate() {
            mediaUpdateSent = false;
        }

        private WeakReference<VideoConsumer> owner;

        public ConsumerCallback(final VideoConsumer owner) {
            this.owner = new WeakReference<VideoConsumer>(owner);
            mediaUpdateSent = false;
        }

        @Override
        public int consume() {
            // Returns 0 when the consumer has been collected; the other lifecycle overrides follow
            // the same rule.
            final VideoConsumer consumer = owner.get();
            int ret = 0;
            if (consumer != null)
                ret = consumer.consumeCallback();
            return ret;
        }

        @Override
        public int pause() {
            final VideoConsumer consumer = owner.get();
            int ret = 0;
            if (consumer != null) {
                ret = consumer.pauseCallback();
                // Broadcasts the OK or NOK plugin state depending on whether the forwarded call
                // returned 0; prepare, start and stop do the same.
                ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.pluginId, MediaType.Video, (ret == 0) ? MediaPluginEventState.PAUSED_OK : MediaPluginEventState.PAUSED_NOK));
            }
            return ret;
        }

        @Override
        public int prepare(int pluginId, int widht, int height) {
            final VideoConsumer consumer = owner.get();
            int ret = 0;
            if (consumer != null) {
                ret = consumer.prepareCallback3(pluginId, widht, height);
                ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.pluginId, MediaType.Video,
                        (ret == 0) ? MediaPluginEventState.PREPARED_OK : MediaPluginEventState.PREPARED_NOK));
            }
            return ret;
        }

        int counter = 0;
        @Override
        public int start() {
            final VideoConsumer consumer = owner.get();
            int ret = 0;
            if (consumer != null) {
                ret = consumer.startCallback();
                ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.pluginId, MediaType.Video, (ret == 0) ? MediaPluginEventState.STARTED_OK : MediaPluginEventState.STARTED_NOK));
            }
            return ret;
        }

        @Override
        public int stop() {
            final VideoConsumer consumer = owner.get();
            int ret = 0;
            if (consumer != null) {
                // stopCallback returns 0 in every case, so this path broadcasts STOPPED_OK.
                ret = consumer.stopCallback();
                ZangiMediaPluginEventArgs.broadcastEvent(new ZangiMediaPluginEventArgs(consumer.pluginId, MediaType.Video, (ret == 0) ? MediaPluginEventState.STOPPED_OK : MediaPluginEventState.STOPPED_NOK));
            }
            return ret;
        }

        @Override
        public void videoHandler(final byte[] data, final int width, final int height) {
            final VideoConsumer consumer = owner.get();
            if (consumer != null) {

                if(!mediaUpdateSent) {
                    AvSession s = AvSession.getActiveSession();
                    // Without a session the flag stays false, so the next frame tries the
                    // announcement again.
                    if (s != null) {
                        consumer.broadcastInvite(new ZangiInviteEventArgs(s.getSessionKey(), InviteEventType.MEDIA_UPDATED, s.getMediaSession(), "true"));
                        mediaUpdateSent = true;
                    }
                }

                consumer.sendFrame(new VideoFrame(data, width, height));
            }
        }

        @Override
        public void videoHandler() {
            VideoConsumer consumer = owner.get();
            if (consumer != null) {
                long diff = System.currentTimeMillis() - consumer.lastFrameTime;
                if (!mediaUpdateSent) {
                    AvSession s = AvSession.getActiveSession();
                    if (s != null) {
                        consumer.broadcastInvite(new ZangiInviteEventArgs(s.getSessionKey(), InviteEventType.MEDIA_UPDATED, s.getMediaSession(), "true"));
                        mediaUpdateSent = true;
                    }
                }
                consumer.sendFrame(null);
            }
        }
    }

    //-------------------------------------------------------------------

    public boolean hasMediaUpdate() {
        return consumerCallback.isMediaUpdateSent();
    }

    //-------------------------------------------------------------------

    public void stopVideo() {
        consumerCallback.resetMediaUpdate();
        final VideoHandler stopHandler = handler;
        if (stopHandler != null) {
            stopHandler.sendEmptyMessage(MSG_STOP);
            final Thread dog = watchDog;
            if((dog != null)) {
                synchronized (dog) {
                    dog.notify();
                }
            }
        }
    }

    //-------------------------------------------------------------------

    public void registerVideoHandler() {
        // Hands the callback to ZangiWrapper as its video handler, through a static setter.
        ZangiWrapper.setVideoHandler(consumerCallback);
    }
    //-------------------------------------------------------------------

    // Reports a poor connection while frames lag and stops the video once they stop arriving.
    private static final class WatchDogThread extends Thread {

        private WeakReference<VideoConsumer> owner;

        public WatchDogThread(VideoConsumer owner) {
            super("VideoConsumer VideoWatchDogThread");
            this.owner = new WeakReference<VideoConsumer>(owner);
        }

        @Override
        public void run() {
            final VideoConsumer consumer = owner.get();
            if (consumer != null) {
                try {
                    synchronized (this) {
                        // Initial grace period of 11 seconds before the first check; a notify from
                        // stopVideo cuts it short.
                        wait(consumer.WATCHDOG_TIMEOUT_MS);
                    }
                    while (true) {
                        synchronized (this) {
                            // Example: a gap of 7000 ms lies between 6000 and 11000, so a
                            // poor-connection message is posted and the thread waits 7001 ms; a
                            // gap of 200 ms posts nothing and rechecks after 201 ms.
                            long diff = System.currentTimeMillis() - consumer.lastFrameTime;
                            // A gap over 11 seconds ends the loop and leads to the stop below.
                            if (diff > consumer.WATCHDOG_TIMEOUT_MS) {
                                break;
                            }
                            if (diff < 0) {
                                // A negative gap, from the clock moving back, is treated as the
                                // timeout value, which skips the poor-connection report and waits
                                // 11001 ms.
                                diff = consumer.WATCHDOG_TIMEOUT_MS;
                            }
                            final VideoHandler poorHandler = consumer.handler;
                            if (diff < consumer.WATCHDOG_TIMEOUT_MS && diff > consumer.POOR_THRESHOLD_MS && poorHandler != null) {
                                poorHandler.sendEmptyMessage(consumer.MSG_POOR_CONNECTION);
                            }
                            wait(diff + 1);
                        }
                    }
                    // Clearing the field lets the next sendFrame start a new watchdog; MSG_STOP
                    // then clears the picture and reports that media stopped.
                    consumer.watchDog = null;
                    final VideoHandler stopHandler = consumer.handler;
                    if (stopHandler != null) {
                        stopHandler.sendEmptyMessage(consumer.MSG_STOP);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
