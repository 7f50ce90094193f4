/*
 * TextureView that drives a VideoProducer's camera preview from its surface lifecycle. When the
 * texture appears, it resumes any pending preview, opens the camera on that texture and starts the
 * preview. When the texture is destroyed during an active capture, it records a pending preview to
 * resume later. Size changes restart the preview on the current camera. The producer is held
 * weakly, so once it has been collected the callbacks do nothing.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.zalrebex.zangi.core.util.Logger;

import java.lang.ref.WeakReference;

public final class MyProxyVideoProducerPreview extends TextureView implements TextureView.SurfaceTextureListener {
	private final static String TAG = MyProxyVideoProducerPreview.class.getCanonicalName();
	/**
	 * The constructors that take no producer leave this null until setMyProducer is called.
	 */
	private WeakReference<VideoProducer> mMyProducer;
	/**
	 * Called after the preview starts; a null listener raises an exception there, which is caught
	 * and logged.
	 */
	public PreviewAvailableListener prevAvail ;

	public MyProxyVideoProducerPreview(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}
	
	
	public MyProxyVideoProducerPreview(VideoProducer producer, Context context) {
		super(context);
		mMyProducer = new WeakReference<VideoProducer>(producer);
		setSurfaceTextureListener(this);
	}

	public void setMyProducer(VideoProducer producer) {
		mMyProducer = new WeakReference<VideoProducer>(producer);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		VideoProducer appCameraProducer = mMyProducer.get();

		Logger.info(TAG , "PING-PONG surfaceCreated()");
		if(appCameraProducer == null){
			Logger.info(TAG , "PING-PONG surfaceCreated() currentAppProxyVideoProducer == null");
			return;
		}

		try {
			// A preview suspended when the previous texture was destroyed is resumed once and
			// cleared before the camera is reopened.
			if (appCameraProducer.pendingPreview != null) {
				appCameraProducer.pendingPreview.resume();
				appCameraProducer.pendingPreview = null;
			}
			// Blocks this callback until the camera handler thread has opened the camera on the
			// new texture.
			Camera camera = CameraManager.openCameraSync(appCameraProducer.frameRate, appCameraProducer.width,
					appCameraProducer.height, surface, appCameraProducer.previewCallback);
			appCameraProducer.startCameraPreview(camera);
			prevAvail.onPreviewAvailable();

		} catch (Exception ex) {
			Logger.error(TAG, ex.toString());
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Logger.debug(TAG, "Destroy Preview");

		Logger.debug(TAG , "PING-PONG surfaceDestroyed()");

		// The camera itself is not released here; returning true lets the TextureView release the
		// SurfaceTexture.
		VideoProducer appCameraProducer = mMyProducer.get();
		if(appCameraProducer != null){
			if(appCameraProducer.started) {
				appCameraProducer.pendingPreview = new VideoProducer.PendingPreview(appCameraProducer);
			}

		}

		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Logger.info(TAG , "Surface Changed Callback");
		Logger.debug(TAG , "PING-PONG surfaceChanged()");

		VideoProducer appCameraProducer = mMyProducer.get();

		if(appCameraProducer == null){
			Logger.info(TAG , "PING-PONG surfaceChanged() currentAppProxyVideoProducer");
			return;
		}

		try {
			Camera camera = CameraManager.getCamera();
			Logger.debug(TAG , "PING-PONG surfaceChanged() getCamera()");
			if(camera!=null){
				Logger.debug(TAG , "PING-PONG surfaceChanged() getCamera() camera != null");
				appCameraProducer.startCameraPreview(camera);
				Logger.debug(TAG , "PING-PONG surfaceChanged() getCamera() startCameraPreview");
			}
		} catch (Exception ex) {
			Logger.error(TAG , ex.toString());
		}
	}

	/**
	 * Per-frame texture updates need no handling.
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
}
