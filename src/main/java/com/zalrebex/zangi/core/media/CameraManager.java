/*
 * Owns one shared Camera in static state and handles opening it, switching between front and back,
 * wiring preview callbacks and releasing it. openCameraSync posts the open to a dedicated
 * HandlerThread and blocks until openCamera2 has run there, so the camera is opened on that
 * thread's looper. switchCamera reopens with the frame rate, size, texture and callback that
 * openCamera2 last saved. Camera methods from later Android versions are looked up by reflection
 * once in the static initializer and stay null on older SDKs.
 */
package com.zalrebex.zangi.core.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraManager {
    private static final String TAG = CameraManager.class.getCanonicalName();

    private static Camera camera;
    /**
     * Last requested settings, kept so that switchCamera can reopen with them; the defaults hold
     * until openCamera2 runs.
     */
    private static int frameRate = 15;
    private static int width = 352;
    private static int height = 288;
    private static SurfaceHolder surfaceHolder = null;
    private static SurfaceTexture surfaceTexture = null;
    private static Camera.PreviewCallback previewCallback = null;
    /**
     * Each reflective handle stays null when the SDK is too old or the lookup fails.
     */
    private static Method addCallbackBufferMethod = null;
    private static Method setDisplayOrientationMethod = null;
    private static Method setPreviewCallbackWithBufferMethod = null;
    /**
     * openCamera2 clears this after a complete setup; only setCameraBusy sets it.
     */
    private static boolean cameraBusy = false;
    private static boolean useFrontCamera;
    /**
     * Created lazily by openCameraSync and dropped by quitHandlerThread.
     */
    private static CameraHandlerThread handlerThread;


    static {
        // The front camera is used when the setting is absent.
        useFrontCamera = ServiceEngine.getInstance().getConfigService().getBoolean("GENERAL_USE_FFC.com.beint.zangi.core.c.b", true);
        // Buffer-based preview callbacks need SDK 7 and display orientation needs SDK 8; a failed
        // lookup is only logged.
        if (ZangiApplication.getSDKVersion() >= 7) {
            try {
                addCallbackBufferMethod = Camera.class.getMethod("addCallbackBuffer", byte[].class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }                
        }        
        if (ZangiApplication.getSDKVersion() >= 7) {
            try {
                setPreviewCallbackWithBufferMethod = Camera.class.getMethod("setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }        
        if (ZangiApplication.getSDKVersion() >= 8) {
            try {
                setDisplayOrientationMethod = Camera.class.getMethod("setDisplayOrientation", int.class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
        handlerThread=null;
    }
    
    /**
     * Blocks the caller until the handler thread has opened the camera, then returns the shared
     * camera, which is null if opening failed. The caller must hold the thread's monitor because
     * openCamera3 calls wait() on it. The posted task's synchronized signal() can only run once
     * wait() has released that monitor, so the wake-up is not lost.
     */
    public static Camera openCameraSync(int frameRate, int width, int height,
                                        SurfaceTexture surfaceTexture, Camera.PreviewCallback previewCallback) {

        if(handlerThread==null) {
            handlerThread = new CameraHandlerThread();
        }

        synchronized (handlerThread) {
            handlerThread.openCamera3(frameRate, width, height, surfaceTexture, previewCallback);
        }

        return camera;

    }

    public static void initializeCallbacks2(Camera.PreviewCallback pc){
    	
    	Logger.debug(TAG , "PING-PONG initializeCallbacks()");
    	
    	initializeCallbacksOn(pc, camera);
    	
    }
    
    /**
     * Prefers setPreviewCallbackWithBuffer, under which frames arrive only in buffers queued with
     * addCallbackBuffer; without that method, every frame goes through setPreviewCallback. Does
     * nothing when the camera is null.
     */
    private static void initializeCallbacksOn(Camera.PreviewCallback pc, Camera camera){
    	

		Logger.debug(TAG , "PING-PONG initializeCallbacks()");
		if (camera !=  null) {
		
    		Logger.debug(TAG , "PING-PONG initializeCallbacks() camera != null");
    		
			if (setPreviewCallbackWithBufferMethod != null) {
				try {
					
					Logger.debug(TAG , "PING-PONG initializeCallbacks() camera != null setPreviewCallbackWithBufferMethod != null");
					
					setPreviewCallbackWithBufferMethod.invoke(camera, pc);
				} catch (Exception e) {
					Logger.error(TAG, e.toString());
				}
			} else {
				
				Logger.debug(TAG , "PING-PONG initializeCallbacks() camera != null setPreviewCallback != null");
				
				camera.setPreviewCallback(pc);
			}
		}
		
    }
    
    private static void clearCallbacks(Camera camera1) {
        if (camera1 != null) {
            if (setPreviewCallbackWithBufferMethod != null) {
                try {
                    // The cast makes invoke receive one null argument instead of a null argument
                    // array.
                    setPreviewCallbackWithBufferMethod.invoke(camera1, (Camera.PreviewCallback) null);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            } else {
                camera1.setPreviewCallback(null);
            }
        }
    }
    
    public static void setDisplayOrientation(Camera camera, int orientation) {
        if (camera != null && setDisplayOrientationMethod != null) {
            try {
                setDisplayOrientationMethod.invoke(camera, orientation);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }
    
    /**
     * When the method is unavailable, invoke on the null handle throws and the exception is only
     * logged; isAddCallbackBufferSupported reports this case in advance.
     */
    public static void addCallbackBuffer(Camera camera, byte[] callbackBuffer) {
        try {
            addCallbackBufferMethod.invoke(camera,callbackBuffer);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }
    
    public static void setCameraBusy(boolean busy) {
        cameraBusy = busy;
    }

    public static boolean isCameraBusy() {
        return cameraBusy;
    }

    public static Camera getCamera() {
        return camera;
    }
    
    /**
     * Releases any open camera, opens the front or default camera, then configures NV21 preview,
     * the frame-rate range, the texture and the callback. Any exception while opening or wiring
     * releases the camera and returns null, including when no front camera opens. A rejected
     * setParameters alone is logged, and setup continues.
     */
    public static Camera openCamera2(int frameRate, int width, int height,
                                     SurfaceTexture surfaceTexture, Camera.PreviewCallback previewCallback) {        
        Logger.debug(TAG , "PING-PONG openCamera2()");
        try {
            if (camera != null) {
            	Logger.debug(TAG , "PING-PONG openCamera2() release()");
                releaseCamera2();
            }
            Logger.debug(TAG , "PING-PONG openCamera() not null");
            if (useFrontCamera) {
                camera = openFrontCamera();
            } else {
                camera = Camera.open();
            }

            CameraManager.frameRate = frameRate;
            CameraManager.width = width;
            CameraManager.height = height;
            CameraManager.surfaceHolder = null;
            CameraManager.surfaceTexture = surfaceTexture;
            CameraManager.previewCallback = previewCallback;
            
            Camera.Parameters camParams = camera.getParameters();
            camParams.setPreviewFormat(ImageFormat.NV21);
            // Use a fixed 24 fps preview range when the camera supports one
            int[] selectedFpsRange = null;
            List<int[]> fpsRanges = camParams.getSupportedPreviewFpsRange();
            for (int[] range : fpsRanges) {
				// Ranges are in frames per second times 1000, so only a fixed range of exactly
				// 24000 to 24000 qualifies.
				if (range[0] == 24 * 1000 && range[0] == range[1]) {
					selectedFpsRange = range;
					break;
				}
			}
            // Without such a range, setRecordingHint is set instead and the frame-rate range is
            // left to the camera.
            boolean fps15Supported = selectedFpsRange != null;
			if(fps15Supported){
				camParams.setPreviewFpsRange(24000, 24000);
			}else{	
            camParams.setRecordingHint(true);
            }
			try 
			{
			camera.setParameters(camParams);
			}
			catch (Exception exc) {
           	 
				Logger.debug(TAG , exc.toString());
           }
       
				// An IOException from setPreviewTexture reaches the outer catch, which releases
				// the camera.
				camera.setPreviewTexture(CameraManager.surfaceTexture);
			
            initializeCallbacks2(CameraManager.previewCallback);
            cameraBusy = false;
        } catch (Exception e) {
            releaseCamera2();
            Logger.error(TAG, e.toString());
       }

        return camera;
    }

    /**
     * Acts only when a camera is open: it records the new facing and reopens through the handler
     * thread with the saved settings. Passing false opens Camera.open(), which picks the first
     * back-facing camera.
     */
    public static Camera switchCamera(boolean useFrontCamera) {
        if (camera != null) {
            CameraManager.useFrontCamera = useFrontCamera;
            releaseCamera2();
            openCameraSync(frameRate, width, height, surfaceTexture, previewCallback);
        }
        return camera;
    }
    
    /**
     * Stops the preview and detaches callbacks before release, then nulls the shared reference;
     * with no camera it does nothing.
     */
    public static void releaseCamera2() {
        Logger.debug(TAG, "releaseCamera()");
        Logger.debug(TAG , "PING-PONG releaseCamera()");

        if (null != camera) {
            synchronized (camera) {
                if (camera != null) {
                    Logger.debug(TAG, "releaseCamera()");
                    Logger.debug(TAG , "PING-PONG releaseCamera() not null");
                    camera.stopPreview();
                    clearPreviewCallback();
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    /**
     * Quits the looper thread and drops it, so the next openCameraSync creates a fresh one.
     */
    protected static void quitHandlerThread()
    {
        if(handlerThread!=null)
        {
           synchronized(handlerThread) {
               if(handlerThread!=null) {
                   handlerThread.quit();
                   handlerThread=null;
               }
           }
        }
    }

    public static boolean isAddCallbackBufferSupported() {
        return addCallbackBufferMethod != null;
    }
    
    public static boolean isUseFrontCamera() {
        return useFrontCamera;
    }
    
    public static void forceFrontCamera() {
        useFrontCamera = true;
        
    }
    
    private static void clearPreviewCallback() {
        clearCallbacks(camera);
    }
    
    /**
     * Scans every camera index and returns the first front-facing camera that opens without error;
     * returns null when none is found or all fail.
     */
    private static Camera openFrontCamera() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        Camera cam = null;
        for (int i = 0;i<numCameras;i++) {
            Camera.getCameraInfo(i, info);
            if (cam == null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(i);
                } catch (RuntimeException e) {
                    Logger.error(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cam;
    }
    
    /**
     * Uses reflection, so SDKs without this API report a single camera; a failed call also falls
     * back to 1.
     */
    public static int getNumberOfCameras() {
        if (ZangiApplication.getSDKVersion() >= 9) {
            try {
                Method localMethod = Camera.class.getDeclaredMethod("getNumberOfCameras");
                if (localMethod != null) {
                    return (int)(Integer)localMethod.invoke(null);
                }
            }
            catch (Exception localException) {
                Logger.error(TAG, localException.getMessage(), localException);
            }
        }
        return 1;
    }

    /**
     * Looper thread on which cameras are opened; its monitor pairs the wait in openCamera3 with
     * the posted task's signal.
     */
    private static class CameraHandlerThread extends HandlerThread {
        Handler handler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            // Started in the constructor so that getLooper() returns a live looper for the
            // handler.
            start();
            handler = new Handler(getLooper());
        }

        synchronized void signal() {
            notify();
        }

        /**
         * Must be called while holding this thread's monitor, since it calls wait(). Returns once
         * the posted open has finished or the wait is interrupted.
         */
        void openCamera3(final int frameRate, final int width, final int height,
                         final SurfaceTexture surfaceTexture, final Camera.PreviewCallback previewCallback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera2(frameRate, width, height, surfaceTexture, previewCallback);
                    signal();
                }
            });
            try {
                wait(); // wait for the camera to be opened
            } catch (InterruptedException e) {
                Logger.debug(TAG, "wait was interrupted");
            }
        }

    }
}
