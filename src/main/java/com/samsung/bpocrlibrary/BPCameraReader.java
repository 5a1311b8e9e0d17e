/*
 * Reads numbers off a blood pressure monitor's display with the camera. Registering opens the
 * camera, fills the container with a CameraReaderView and sizes the camera area; the view then
 * calls back with its scale factors and with throttled preview frames. Each frame is cropped to
 * the camera area mapped into preview coordinates, passed to the native OCR, filtered against the
 * target range and count, and compared with the last accepted strings. Repeated reads raise
 * matchScore until it reaches 2.0 and the numbers go to the listener; after 25 tries -1 values are
 * sent. finished, matchScore, tryCount and lastNumbers form the per-attempt state that resetState
 * clears.
 */
package com.samsung.bpocrlibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sec.ocr7segment.JavaCallBack;
import com.sec.ocr7segment.SSOCR_JNI;

import java.util.ArrayList;
import java.util.List;

public class BPCameraReader implements CameraReaderView.StateListener {
	private static final String TAG = "BPOCR";

    /**
     * Pixels added on every side of the crop handed to the OCR, in preview coordinates.
     */
    private static final int CROP_PADDING = 25;
	/**
	 * 0x32 is 50 pixels, used as the label size when a number has no bound.
	 */
	private static final int DEFAULT_TEXT_SIZE = 0x32;
	private static final int PREVIEW_FPS = 10;
	private static final int PREVIEW_HEIGHT = 720;
	private static final int PREVIEW_WIDTH = 1280;
	private static final int SCAN_LIMIT = 550;
	/**
	 * Score step: a full match adds 1.0, a short match 0.7, and a total of 2.0 completes the
	 * reading.
	 */
	private static final float UNIT_WEIGHT = 1.0F;
	private CameraReaderEvent event;
	private Camera camera;
	private CameraReaderView readerView;
	private Context context;
	private ViewGroup container;
	private ViewGroup resultContainer;
	private View cameraArea;
    private Rect scanArea;
	private double scaleX;
	private double scaleY;
	private int scanStartY;
	private CameraReaderEventListener listener = null;
	private boolean finished = false;
	/**
	 * Range rules passed to NumberMatcher.filter; set by initTargetNumbers.
	 */
	private ArrayList targetNumbers;
	/**
	 * Number strings from the last frame that was accepted; null after resetState, so the next
	 * frame is compared with null.
	 */
	private ArrayList lastNumbers;
	private float matchScore;
	private int tryCount;
	private int minNumberCount;
	private int maxNumberCount;


	/**
	 * If any argument is null nothing is stored, isInitialized stays false, registration returns
	 * false and the other public methods do nothing.
	 */
	public BPCameraReader(Context context, ViewGroup container, View cameraArea, ViewGroup numbersContainer) 
	{  
        super();
		if ((context == null) || (container == null) || (cameraArea == null) || (numbersContainer == null)) 
		{
		} 
		else { 
	        this.context = context;
			this.cameraArea = cameraArea;
			this.container = container;
			this.resultContainer = numbersContainer;
			Log.d(TAG, "o lib 1.0.0");
		}		
    }

    /**
     * Replaces the container's views with one white label per recognized number and returns how
     * many have reliability above matchThreshold; a threshold of 0 counts none, so the return
     * value only matters for the call with 1.0.
     */
    private int showRecognizedNumbers(ViewGroup container, ArrayList numbers, float matchThreshold) 
	{
        container.removeAllViews();
        int totalMatched = 0;
		int size = (numbers != null) ? numbers.size() : 0;
		
		for (int i = 0; i < size; ++i) 
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
																		  RelativeLayout.LayoutParams.WRAP_CONTENT);
			NumberMatcher.RecognizedNumber recognized = (NumberMatcher.RecognizedNumber)numbers.get(i);
			TextView	txtView = new TextView(context);
			txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DEFAULT_TEXT_SIZE);
			txtView.setTextColor(Color.WHITE);
			txtView.setText(recognized.numberStr);
			
			if (recognized.bound != null) 
			{
				Rect bound = recognized.bound;
								
				// The label's pixel size is the bound height in dp minus 2, truncated, then scaled
				// back by density; with density 2 and a 60 px bound this gives 30 - 2 = 28 dp,
				// which is 56 px.
				txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(((int)(((bound.bottom - bound.top) / context.getResources().getDisplayMetrics().density) - 2.0f)) * context.getResources().getDisplayMetrics().density));

				txtView.measure(0, 0);
				double readerAreaSize = 500;
                // 500 is the reader area's size; dividing by the scale gives its extent in the
                // same units as the bound, used to keep the label inside. With scaleY 0.5 the
                // limit is 1000, so a label's bottom edge is pulled up to 1000 at most.
                int boundVer = (int)(readerAreaSize / scaleY);                
				// The label's bottom edge is placed on the bound's bottom edge and, below, its
				// right edge on the bound's right edge.
				lp.topMargin = (bound.bottom - txtView.getMeasuredHeight());

				if ((lp.topMargin + txtView.getMeasuredHeight()) > boundVer) 
				{
					lp.topMargin = boundVer - txtView.getMeasuredHeight();
				}
				int boundHori = (int)(readerAreaSize / scaleX);
				lp.leftMargin = (bound.right - txtView.getMeasuredWidth());
				if(context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				
				if ((lp.leftMargin + txtView.getMeasuredWidth()) > boundHori) 
				{
					lp.leftMargin = boundHori - txtView.getMeasuredWidth();
				}
			} 
			else 
			{
				txtView.measure(0, 0);
			}

			container.addView(txtView, lp);

			if ((matchThreshold > 0.0f) && (recognized.reliability > matchThreshold)) 
			{
				++totalMatched;
			}
		}
		return totalMatched;
    }

    /**
     * Logs the supported preview sizes, focus modes, focus area count and fps range, and sets only
     * the preview size to the fixed 1280 x 720 that recognizeFrame assumes.
     */
    private Camera.Parameters configureParameters(Camera.Parameters params) {
		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		
		for (int j = 0; j < previewSizes.size(); j++) {
			Log.d(TAG, "supported preview size w: " + ((Camera.Size)previewSizes.get(j)).width + ", h: " + ((Camera.Size)previewSizes.get(j)).height);
		}		
		
        params.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
		
		List<String> focusModes = params.getSupportedFocusModes();
		for (int j = 0; j < focusModes.size(); j++) {
			Log.d(TAG, "Focus: " + focusModes.get(j));
		}		
		Log.d(TAG, "Max number of focus areas: " + params.getMaxNumFocusAreas());
		
		int range[] = new int[2];		
		params.getPreviewFpsRange(range);
		Log.d(TAG, "Preview frame rate rage: " + range[0] + " - " + range[1]);
		
        return params;
    }

    /**
     * The display is rotated 90 degrees, so the screen's vertical span maps onto the preview's
     * horizontal axis and the horizontal span onto its vertical axis, offset by scanStartY. With
     * scanArea.top 400 and scaleY 1.5, left is 600 - 25 = 575.
     */
    private OcrResult recognizeFrame(byte[] frame) 
	{
		int left = (int)(scanArea.top * scaleY) - CROP_PADDING;
        int top = (int)(scanArea.left * scaleX) + scanStartY - CROP_PADDING;
        int right = (int)(scanArea.bottom * scaleY) + CROP_PADDING;
        int bottom = (int)(scanArea.right * scaleX) + scanStartY + CROP_PADDING;

		JavaCallBack ocrCallback = new JavaCallBack();        
		
		// The native call fills these output arrays in ocrCallback; they start as null.
		ocrCallback.Recognized_Number = null; 
		ocrCallback.Recognized_Reliability = null; 
		ocrCallback.Recognized_Position_Left = null; 
		ocrCallback.Recognized_Position_Top = null; 
		ocrCallback.Recognized_Position_Right = null; 
		ocrCallback.Recognized_Position_Bottom = null;

		Log.d(TAG, String.format("OCR(w: %d, h: %d, l: %d, t: %d, r: %d, b: %d, scaleX: %f, scaleY: %f)", PREVIEW_WIDTH, 
																										  PREVIEW_HEIGHT, 
																										  left, 
																										  top, 
																										  right, 
																										  bottom, 
																										  scaleX, 
																										  scaleY));		
		SSOCR_JNI.doSSOCR(frame, PREVIEW_WIDTH, PREVIEW_HEIGHT, left, top, right, bottom, 0, ocrCallback);
		OcrRequest request = new OcrRequest();
		request.frame = frame;
		request.width = PREVIEW_WIDTH;
		request.height = PREVIEW_HEIGHT;
		// The request fields swap names the same way: request.top holds the computed left, and so
		// on.
		request.top = left;
		request.left = top;
		request.bottom = right;
		request.right = bottom;
		request.numbers = ocrCallback.Recognized_Number;
		request.reliabilities = ocrCallback.Recognized_Reliability;
		request.positionLeft = ocrCallback.Recognized_Position_Left;
		request.positionTop = ocrCallback.Recognized_Position_Top;
		request.positionRight = ocrCallback.Recognized_Position_Right;
		request.positionBottom = ocrCallback.Recognized_Position_Bottom;
        
		OcrResult result = new OcrResult(request);        
        // Turns the parallel native arrays into RecognizedNumber objects, using the scales to map
        // positions back to view coordinates.
        result.numbers = NumberMatcher.RecognizedNumber.parse(ocrCallback.Recognized_Number, 
                                                             ocrCallback.Recognized_Reliability, 
                                                             ocrCallback.Recognized_Position_Left, 
                                                             ocrCallback.Recognized_Position_Top, 
                                                             ocrCallback.Recognized_Position_Right, 
                                                             ocrCallback.Recognized_Position_Bottom, 
                                                             scaleX, 
                                                             scaleY);
		                
		return result;
    }

    private void resetState() 
	{
        finished = false;
        matchScore = 0.0f;
        tryCount = 0;
        lastNumbers = null;
    }

    /**
     * One target with bounds 0 and 300, and between 2 and 3 numbers expected per frame.
     */
    private void initTargetNumbers() 
	{
        targetNumbers = new ArrayList();        
        targetNumbers.add(new NumberMatcher.TargetNumber(false, 0.0f, 300.0f));
        minNumberCount = 2;
        maxNumberCount = 3;
    }

	/**
	 * Throws SecurityException if the CAMERA permission is not granted. If Camera.open fails or
	 * returns null, or the rotation or parameters cannot be set, the camera is released,
	 * CameraErrorRunnable is posted one second later, and finished is set so this happens once per
	 * attempt.
	 */
	private void openCamera() 
	{
		if (context == null) 
		{
			Log.d(TAG, "Camera is not initialized. Ignore.");
		} 
		else 
		{
			if (context.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				throw new SecurityException("android.permission.CAMERA was not declared");
			else 
			{
				synchronized (this) 
				{
					if (camera != null) 
					{
						Log.d(TAG, "Camera is already initialized. Ignore.");
						return;
					}
				}

				synchronized (this)
				{
					try 
					{
						camera = Camera.open();
					} 
					catch (RuntimeException e) 
					{
						Log.e(TAG, "RuntimeException: " + e);
					}
					if (camera == null) 
					{
						if ((!finished)) 
						{	
	                        cameraArea.postDelayed(new CameraErrorRunnable(this), 1000L);
							finished = true;
						}
						
						return;
					}

					try 
					{
						// Portrait rotation; recognizeFrame and the view's scale factors depend on
						// this axis swap.
						camera.setDisplayOrientation(90);
						Camera.Parameters params = configureParameters(camera.getParameters());
						camera.setParameters(params);
					} 
					catch (RuntimeException e) 
					{
						Log.e(TAG, "RuntimeException: " + e);
						camera.release();
						camera = null;
						if ((!finished)) 
						{	
	                        cameraArea.postDelayed(new CameraErrorRunnable(this), 1000L);
							finished = true;
						}
						return;
					}
				}
				// Runs outside the lock, and is reached only once a camera has been opened and
				// configured.
				attachReaderView();
			}
		}
    }

    
	/**
	 * Replaces the container's contents with a new reader view that fills it, and connects the
	 * camera only if one is open.
	 */
	private void attachReaderView() 
	{
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
																		   ViewGroup.LayoutParams.MATCH_PARENT);
		readerView = new CameraReaderView(context);
		readerView.setLayoutParams(lp);
		container.removeAllViews();
		container.addView(readerView);
		
        if (camera != null)
			readerView.initialize(camera, PREVIEW_FPS, this);                 
    }

    /**
     * Makes the camera area a square 500/720 of the screen width; a 1080 px wide screen gives 1080
     * / 720 * 500 = 750 px.
     */
    private void adjustViewSize() 
	{
		float areaSize = context.getResources().getDisplayMetrics().widthPixels / 720.0F * 500.0F;
		ViewGroup.LayoutParams lp = cameraArea.getLayoutParams();
		lp.width = (int)areaSize;
		lp.height = (int)areaSize;
		cameraArea.setLayoutParams(lp);
    }

    /**
     * Detaches the reader view first so its preview callbacks stop, then stops and releases the
     * camera; errors are logged, not thrown.
     */
    private void releaseCamera() 
	{
		if (readerView != null) 
		{
			readerView.deinitialize();
			readerView = null;
        }

		if (camera != null) 
		{
			try 
			{                
                try 
				{
                    Camera.Parameters params = camera.getParameters();
                    camera.setParameters(params);
                } 
				catch (RuntimeException e) 
				{
					Log.e(TAG, e.toString());
				}
				camera.stopPreview();
				camera.release();
				camera = null;
            } 
			catch (Exception ex) 
			{				
				Log.e(TAG, ex.toString());
			}
        }
    }

    /**
     * True only when all four constructor arguments were non-null.
     */
    private boolean isInitialized() 
	{
		boolean retval = (context != null);
		
		return (((container == null) || (cameraArea == null) || (resultContainer == null)) ? false : retval);
	}


    /**
     * Returns false when the constructor arguments were incomplete or the listener is null.
     * Otherwise creates a new event, resets scoring, sets the targets, opens the camera (which can
     * throw SecurityException) and sizes the camera area, in that order.
     */
    public boolean BPCameraReaderRegister(CameraReaderEventListener listener) {
        if (!isInitialized()) 
		{
			Log.e(TAG, "BPCameraReaderRegister failed. View Null.");
			return false;
		}
		else 
		{
			if ( listener == null ) 
				return false;
			this.listener = listener;
			event = new CameraReaderEvent( this );			
			
			resetState();
			initTargetNumbers();
			openCamera();
			adjustViewSize();
			
			return true;
		}
    }


	public void CameraRelease() 
	{        
		if (isInitialized()) 
			releaseCamera();		
    }


	/**
	 * Resets scoring and reopens the camera, reusing the listener, event and targets set up by
	 * BPCameraReaderRegister.
	 */
	public void CameraRestart() 
	{		
		if (isInitialized()) 
		{
			resetState();
			openCamera();
		}
    }

	
	@Override
	public void onReaderFrameChanged(CameraReaderView sender, boolean focused, byte[] frame) 
	{
		// tryCount is incremented before the finished check, so it keeps counting frames after a
		// result.
		tryCount++;
		Log.d(TAG, "onReaderFrameChanged(stable: " + focused + ", match: " + matchScore + ", try: " + tryCount + ")");
		if (finished) 
		{
			return;
		}

		// On the 26th frame the three number slots become -1 and slot 3 holds the try count, 26,
		// before the attempt ends.
		if ((tryCount > 25)) 
		{			
			for( int i = 0; i < 3; i++ )
				event.values[i] = -1;
			event.values[3] = tryCount;
			listener.onCameraReaderEventChanged( event );						
			
			Log.e(TAG, "Failed to recognize blood pressure monitor reading. Record data manually.");
			finished = true;
			return;
		}

		OcrResult result = recognizeFrame(frame);
		// Count taken before filtering, so removedCount is how many numbers the filter dropped.
		int numberCount = result.numbers.size();
		                
		result.numbers = NumberMatcher.filter(result.numbers, minNumberCount, maxNumberCount, targetNumbers);
		int removedCount = (numberCount - result.numbers.size());
		String errorCode = null;

		ArrayList currentNumbers = result.getNumberStrings();
		// The same strings as the last accepted frame add to the score. With three numbers, a
		// first accepted frame scores 1.0 and one identical frame brings it to 2.0; with two
		// numbers it goes 0.7, 1.4, 2.1, so two repeats are needed.
		if (NumberMatcher.match(currentNumbers, lastNumbers)) 
		{
			if ((maxNumberCount > 0) && (result.numbers.size() < maxNumberCount)) 
			{
				matchScore += (UNIT_WEIGHT * 0.7f);
			} 
			else 
			{
				matchScore += UNIT_WEIGHT;
			}
			showRecognizedNumbers(resultContainer, result.numbers, 0.0f);
		}
		else 
		{
			// A new set is accepted when its count lies between minNumberCount and maxNumberCount,
			// or when both limits are 0 and any number was found; its score restarts at 1.0, or
			// 0.7 if short, or goes straight to 2.0 when every number's reliability is above 1.0.
			if (((minNumberCount + maxNumberCount) == 0) && (result.numbers.size() > 0) || 
				((minNumberCount <= result.numbers.size()) && (result.numbers.size() <= maxNumberCount)))
			{
				int targetCount = showRecognizedNumbers(resultContainer, result.numbers, 1.0f);
				matchScore = UNIT_WEIGHT;
				if ((maxNumberCount > 0) && (result.numbers.size() < maxNumberCount)) {
					matchScore = (UNIT_WEIGHT * 0.7f);
				}
				if ((targetCount > 0) && (targetCount == result.numbers.size())) {
					matchScore = (UNIT_WEIGHT * 2.0f);
				}
				lastNumbers = currentNumbers;
			} 
			else 
			{
				// The error code is only logged: OUT_OF_RANGE if the filter removed anything, else
				// UNSATISFIED_COUNT for too few numbers, else UNSATISFIED_FIELD.
				errorCode = "UNSATISFIED_FIELD";

				if (removedCount > 0) 
				{
					errorCode = "OUT_OF_RANGE";
				} 
				else if ((result.numbers.size() > 0) && (result.numbers.size() < minNumberCount))
				{
					errorCode = "UNSATISFIED_COUNT";
				}
			}
		}
		
		if(errorCode != null) {
			// An unfocused frame overrides any other error code.
			if(focused == false) {
				errorCode = "UNSTABLE_FOCUS";
			}
			Log.e(TAG, "errorCode : " + errorCode);
		}	
		
		// Numbers from this frame fill slots from 0 and slot 3 gets tryCount; finished then makes
		// later frames return early.
		if ( matchScore >= (UNIT_WEIGHT * 2.0f) ) 
		{		
			resultContainer.setVisibility(View.VISIBLE);
			for( int i = 0; i < result.numbers.size(); i++ )
				event.values[i] = (int) (((NumberMatcher.RecognizedNumber)result.numbers.get(i)).number);
			event.values[3] = tryCount;
			listener.onCameraReaderEventChanged( event );						

			finished = true;
			return;
		}
	}
	
	
	/**
	 * Records the camera area's on-screen rectangle and the scales recognizeFrame needs, then asks
	 * for a delayed refocus at its centre. Runs even when the camera is null, after logging.
	 */
	@Override
	public void onReaderViewReady(CameraReaderView sender, double scaleX, double scaleY, int scanStartY)
	{
		Log.d(TAG, "onReaderViewReady(scaleX: " + scaleX + ", scaleY: " + scaleY + ", startY: " + scanStartY + ")");
		
		if (this.camera == null) 
			Log.d(TAG, "Invalid state. Ignore.");
		
		int[] location = new int[2];
		cameraArea.getLocationOnScreen(location);
		Log.d(TAG, "Reader area on screen - " + location[0] + ", " + location[1]);

		scanArea = new Rect(location[0], 
				location[1], 
				location[0] + cameraArea.getWidth(), 
				location[1] + cameraArea.getHeight());
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scanStartY = scanStartY;

		sender.resetFocus(false, scanArea.centerX(), scanArea.centerY());
	}

	/**
	 * Ignored once a result is reported; otherwise scoring restarts, because frames seen before
	 * the refocus no longer count.
	 */
	public void resetFocus(boolean immediate, int x, int y) {
		if ((finished) || (readerView == null) || (!isInitialized())) {
			return;
		}
		resetState();
		readerView.resetFocus(immediate, x, y);
	}


	/**
	 * The crop in rotated preview coordinates and the native OCR's raw output arrays for one
	 * frame.
	 */
	static private class OcrRequest 
	{
        public byte[] frame;
        public int width;
        public int height;
        public int top;
        public int left;
        public int bottom;
        public int right;        
		public int[] numbers;
		public float[] reliabilities;
		public int[] positionLeft;
		public int[] positionTop;
		public int[] positionRight;
		public int[] positionBottom;
    }


	static private class OcrResult 
	{
        public final OcrRequest request;
        public ArrayList numbers;

        OcrResult(OcrRequest request) 
		{
            this.request = request;
        }
        /**
         * Returns null, not an empty list, when there are no numbers; lastNumbers can therefore be
         * null after an empty accepted frame as well as after a reset.
         */
        public ArrayList getNumberStrings() 
		{
            ArrayList numberStrings = null;
            
            if (numbers.size() > 0) 
			{
                numberStrings = new ArrayList();
				int size = numbers.size();
                
				for (int i = 0; i < size; ++i) 
				{
					numberStrings.add(((NumberMatcher.RecognizedNumber)numbers.get(i)).numberStr);
				}
            }
            
            return numberStrings;
        }
    }
}
