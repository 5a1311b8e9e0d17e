/*
 * Countdown timer whose work happens only at expiry: onFinish aims the view's camera focus at the
 * touched point, switches to auto focus and starts a new focus run with the view as the callback.
 * The touch coordinates are fixed at construction, while the view's camera field is read at finish
 * time, so a camera that has become null by then is skipped. Ticks do nothing.
 */
package com.samsung.bpocrlibrary;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;

class FocusResetTimer extends CountDownTimer {

    final CameraReaderView view;
    final int touchY;
    final int touchX;

    FocusResetTimer(CameraReaderView view, long millisInFuture, long countDownInterval, int touchY, int touchX) {
        super(millisInFuture, countDownInterval);
        this.view = view;
        this.touchY = touchY;
        this.touchX = touchX;
    }

    @Override
    public void onFinish() {
        if (view.camera != null) {
            try {
                Camera.Parameters cameraParameters = view.camera.getParameters();

                // A coordinate of zero or less means no touch, so focus areas are left as they are
                // and only the mode is reset.
                if (touchY > 0 && touchX > 0) {
                    int x = touchX;
                    int y = view.getResources().getDisplayMetrics().widthPixels - touchY;

                    // A 140-pixel square centred on the touch point, still in screen pixels.
                    Rect touchRect = new Rect(x - 70, y - 70, x + 70, y + 70);
                    float previewXratio = 2000.0F / (float) view.getResources().getDisplayMetrics().heightPixels;
                    float previewYratio = 2000.0F / (float) view.getResources().getDisplayMetrics().widthPixels;

                    // Maps pixels into the camera area range -1000..1000; e.g. with a width of
                    // 1080 the y ratio is 2000/1080, so y=540 gives 1000-1000=0, the centre.
                    Rect targetFocusRect = new Rect((int) ((float) touchRect.left * previewXratio) - 1000, (int) ((float) touchRect.top * previewYratio) - 1000, (int) ((float) touchRect.right * previewXratio) - 1000, (int) ((float) touchRect.bottom * previewYratio) - 1000);
                    targetFocusRect.intersect(-1000, -1000, 1000, 1000);
                    Camera.Area focusArea = new Camera.Area(targetFocusRect, 1);

                    ArrayList<Camera.Area> focusAreas = new ArrayList<>();
                    focusAreas.add(focusArea);
                    cameraParameters.setFocusAreas(focusAreas);
                }

                cameraParameters.setFocusMode("auto");
                view.camera.setParameters(cameraParameters);

                // Any focus run already in progress is cancelled before a new one starts.
                view.camera.cancelAutoFocus();
                view.camera.autoFocus(view);

                Log.d("BPOCR_CameraReaderView", "resetFocus()");
            } catch (Exception e) {
                Log.e("BPOCR_CameraReaderView", "resetFocus Exception");
                // No focus callback will come, so frames are let through again here.
                view.focusMoving = false;
            }
        }
    }

    @Override
    public void onTick(long l) {

    }
}
