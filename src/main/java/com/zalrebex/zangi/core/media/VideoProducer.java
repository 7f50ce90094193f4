package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.ref.WeakReference;

/**
 * Local camera video of a call: NV21 preview frames from the camera that the preview view opens
 * (MyProxyVideoProducerPreview) are handed to the native engine while started, streaming and not
 * paused.
 */
public class VideoProducer {
    private static final String TAG = VideoProducer.class.getCanonicalName();
    private static final int[][] SIZES = {{176, 144}, {352, 288}, {640, 480}};

    private final VideoProducerWrapper wrapper;
    private WeakReference<MyProxyVideoProducerPreview> preview;
    protected PendingPreview pendingPreview;
    protected int frameRate = 15;
    protected int width = 352;
    protected int height = 288;
    protected boolean started;
    private volatile boolean streaming = true;
    private volatile boolean paused;
    private volatile int previewWidth = width;
    private volatile int previewHeight = height;
    /** The camera whose frame size previewWidth/previewHeight hold. */
    private Camera previewCamera;

    protected final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (started && streaming && !paused && data != null) {
                wrapper.push(data, previewWidth, previewHeight, CameraManager.isUseFrontCamera() ? 270 : 90);
            }
            if (CameraManager.isAddCallbackBufferSupported()) {
                camera.addCallbackBuffer(data);
            }
        }
    };

    public VideoProducer(VideoProducerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void attachPreview(MyProxyVideoProducerPreview view, Context context) {
        view.setMyProducer(this);
        preview = new WeakReference<MyProxyVideoProducerPreview>(view);
    }

    /**
     * Opens the camera on the attached preview's surface if it is already there; otherwise the
     * preview opens it when its surface appears.
     */
    public void startPreview() {
        MyProxyVideoProducerPreview view = preview != null ? preview.get() : null;
        if (view != null && view.isAvailable()) {
            startCameraPreview(CameraManager.openCameraSync(frameRate, width, height, view.getSurfaceTexture(), previewCallback));
        }
    }

    public void startCameraPreview(Camera camera) {
        if (camera == null) {
            Logger.error(TAG, "startCameraPreview: no camera");
            return;
        }
        // Only a newly opened camera runs at the current width/height; a camera restarted on a
        // surface size change keeps the size it was opened with.
        if (camera != previewCamera) {
            previewCamera = camera;
            previewWidth = width;
            previewHeight = height;
        }
        if (CameraManager.isAddCallbackBufferSupported()) {
            int size = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            camera.addCallbackBuffer(new byte[size]);
            camera.addCallbackBuffer(new byte[size]);
        }
        camera.startPreview();
    }

    public synchronized void start() {
        if (!started) {
            wrapper.start(width * height, frameRate);
            started = true;
        }
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            wrapper.stop();
        }
        pendingPreview = null;
        CameraManager.releaseCamera2();
    }

    public boolean isStarted() {
        return started;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Picks one of the sizes 176x144, 352x288, 640x480 by quality (0..2) and asks the engine to
     * encode at it; with byRecord the camera is reopened at the new size too. Returns the
     * engine's result, or -1 when the engine cannot change resolution now.
     */
    public int setQuality(boolean byRecord, int quality) {
        int[] size = SIZES[Math.max(0, Math.min(SIZES.length - 1, quality))];
        if (started && ZangiWrapper.canChangeResolution() <= 0) {
            return -1;
        }
        width = size[0];
        height = size[1];
        int result = started ? ZangiWrapper.changeVideoResolution(width, height) : 0;
        if (byRecord && CameraManager.getCamera() != null) {
            startPreview();
        }
        return result;
    }

    public void setOnPause(boolean paused) {
        this.paused = paused;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /**
     * Made when the preview surface goes away while the producer runs: frames stop until the
     * surface is back, then resume() restores the pause state from before.
     */
    static class PendingPreview {
        private final VideoProducer producer;
        private final boolean wasPaused;

        PendingPreview(VideoProducer producer) {
            this.producer = producer;
            this.wasPaused = producer.paused;
            producer.paused = true;
        }

        void resume() {
            producer.paused = wasPaused;
        }
    }
}
