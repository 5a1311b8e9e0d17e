/*
 * Shows the camera preview on a surface and forwards frames to a StateListener, but only when
 * focus is not moving, at least 30 ms after it settled, and at least 1000/frameRate ms after the
 * last forwarded frame. Two preview buffers are added at initialize and each frame's buffer is
 * handed back to the camera. Surface changes report scale factors between preview and surface;
 * resetFocus starts a FocusResetTimer and marks focus as moving, which stops frames until the
 * focus callbacks clear that flag.
 */
package com.samsung.bpocrlibrary;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraReaderView extends SurfaceView implements Camera.AutoFocusCallback, 
                                                      Camera.AutoFocusMoveCallback, 
                                                      Camera.PreviewCallback, 
	                                                    SurfaceHolder.Callback {
	private static final int FOCUS_RESET_DELAY = 500;
	private static final int MIN_FOCUS_IDLE_MS = 30;
	private static final String TAG = "BPOCR_CameraReaderView";
	long lastFrameTime;
	long lastFocusTime;
	StateListener stateListener;
	Camera camera;
	CountDownTimer focusTimer;
	boolean focusMoving;
	boolean focused;
	int frameRate;
	int previewWidth;
	int previewHeight;
	SurfaceHolder	surfaceHolder;


	protected CameraReaderView(Context context)
	{
		super(context);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}


	protected void deinitialize() {
		if (this.camera != null) {
			camera.setPreviewCallbackWithBuffer(null);
			camera = null;
	    }
		
		stateListener = null;
    }


	protected void initialize(Camera camera, int frameRate, StateListener stateListener) 
	{
		// Once both a camera and a listener are set, later calls are ignored until deinitialize
		// clears them.
		if ((this.camera == null) || (this.stateListener == null)) {
			this.frameRate = frameRate;
			this.camera = camera;
			this.stateListener = stateListener;

			this.previewWidth = this.camera.getParameters().getPreviewSize().width;
			this.previewHeight = this.camera.getParameters().getPreviewSize().height;
			
			int bpp = ImageFormat.getBitsPerPixel(this.camera.getParameters().getPreviewFormat());
			
			// Size of one preview frame; 1280 x 720 in a 12-bit format gives 1280 * 720 * 12 / 8 =
			// 1,382,400 bytes.
			int frameBufferSize = this.previewWidth * this.previewHeight * bpp / 8;

			Log.d(TAG, "preview w : " + previewWidth + " h : " + previewHeight +  " bs : " + frameBufferSize);

			// Two buffers let the camera fill one while the other is being read;
			// setPreviewCallbackWithBuffer delivers frames only when a buffer is queued.
			byte[] callbackBuffer = new byte[frameBufferSize];
			this.camera.addCallbackBuffer(callbackBuffer);

			callbackBuffer = new byte[frameBufferSize];
			this.camera.addCallbackBuffer(callbackBuffer);

			this.camera.setPreviewCallbackWithBuffer(this);
			this.camera.setAutoFocusMoveCallback(this);			
		}
    }


	/**
	 * Ends any focus movement and stamps its time, records the result as the current focus state,
	 * and if the camera is in auto focus mode, clears the focus areas and switches to
	 * continuous-picture mode.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{

		if (focusMoving) 
		{
			lastFocusTime = SystemClock.uptimeMillis();
			focusMoving = false;
		}
		this.focused = success;

		Camera.Parameters params = null;
		try {
			params = camera.getParameters();
		} catch (Exception e){
			Log.e(TAG, "getParameters Exception");
		}
		if ((params != null) && params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
			try {
				params.setFocusAreas(null);
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
				Log.d(TAG, "Focus mode changed to continuous.");
			} catch (Exception e) {
				Log.e(TAG, "setFocusMode Exception");
			}
		}
	}

	@Override
	public void onAutoFocusMoving(boolean start, Camera camera)
	{
		// Only the end of a movement stamps lastFocusTime, which starts the 30 ms settle wait.
		if ((focusMoving) && (!start)) {
			lastFocusTime = SystemClock.uptimeMillis();
		}
		focusMoving = start;
	}

	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// With frameRate 10 the gap is 1000 / 10 = 100 ms; frames that arrive sooner are dropped.
		if ((this.stateListener != null) && (!this.focusMoving) && 
			(SystemClock.uptimeMillis() - this.lastFocusTime >= MIN_FOCUS_IDLE_MS) && 
			(SystemClock.uptimeMillis() - this.lastFrameTime >= 1000 / this.frameRate)) 
		{
			this.stateListener.onReaderFrameChanged(this, this.focused, data);
			this.lastFrameTime = SystemClock.uptimeMillis();
		}
		// The buffer is queued again even when the frame was dropped; otherwise the two buffers
		// run out and preview callbacks stop.
		camera.addCallbackBuffer(data);
	}

	protected void resetFocus(boolean immediate, int x, int y) {
		if (this.camera == null) {
			Log.d(TAG, "Invalid state.");
			return;
		}
		
		if (this.focusTimer != null) {
			this.focusTimer.cancel();
		}
		
		// immediate uses a zero interval instead of 500 ms; any earlier timer is cancelled first
		// so only one is pending.
		long interval = immediate ? 0 : FOCUS_RESET_DELAY;
		this.focusTimer = new FocusResetTimer(this, interval, interval, x, y).start();

		// Marking focus as moving blocks frames until a focus callback clears it.
		this.focused = false;
		this.focusMoving = true;
    }


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged(" + format + ", " + width + ", " + height + ")");
		
		// With the 90-degree rotation, preview height maps to surface width and preview width to
		// surface height; 1280 x 720 on a 1080 x 1920 surface gives 720 / 1080 and 1280 / 1920,
		// both about 0.667. scanStartY is always 0 here.
		double scaleX = (float)previewHeight / width;
		double scaleY = (float)previewWidth / height;
		
		if(stateListener != null) 
			this.stateListener.onReaderViewReady(this, scaleX, scaleY, 0);
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Preview starts only if initialize has already given this view a camera.
		if (camera == null) {
			Log.d(TAG, "Invalid state.");
			return;
		}
				
		try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
			Log.e(TAG, "surfaceCreated Exception");
		}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed()");
	}
	
	
	/**
	 * Implemented by BPCameraReader to receive the scale factors and the throttled frames.
	 */
	public static interface StateListener {
		public abstract void onReaderFrameChanged(CameraReaderView sender, boolean focused, byte[] frame);

		public abstract void onReaderViewReady(CameraReaderView sender, double scaleX, double scaleY, int scanStartY);
	}
}
