/*
 * An ImageView that records tap-down positions and paints a translucent filled circle at each one
 * over the image. onTouchEvent appends a point for each ACTION_DOWN while touch is enabled and the
 * count is below maxTouches, tells the listener whether a point was added or the limit was hit,
 * and invalidates; draw then paints all stored points after the image. commonInit, run from every
 * constructor, creates the point list and configures the paint.
 */
package org.callatra.research.bp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BpBodyMapView extends ImageView {

  public static final int DEFAULT_RADIUS_PX = 50;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private List<PointF> touchPointList;

  private boolean isTouchEnabled = true;
  /**
   * No limit by default.
   */
  private int maxTouches = Integer.MAX_VALUE;
  private int radiusPx = DEFAULT_RADIUS_PX;

  private OnTouchAddedListener listener;

  public BpBodyMapView(Context context) {
    super(context);
    commonInit();
  }

  public BpBodyMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    commonInit();
  }

  public BpBodyMapView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    commonInit();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public BpBodyMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    commonInit();
  }

  public void setMaxTouches(int maxTouches) {
    this.maxTouches = maxTouches;
  }

  public void setTouchPointList(List<PointF> touchPointList) {
    // The given list is used directly, so later taps are appended to the caller's list.
    this.touchPointList = touchPointList;
  }

  public List<PointF> getTouchPointList() {
    return touchPointList;
  }

  public void setTouchColor(int color) {
    // Alpha is forced to 85 of 255 so the image stays visible under the circles; the caller's
    // alpha is ignored.
    color = Color.argb(85, Color.red(color), Color.green(color), Color.blue(color));
    paint.setColor(color);

    invalidate();
  }

  public void setTouchEnabled(boolean touchEnabled) {
    isTouchEnabled = touchEnabled;
  }

  public void setTouchRadius(int radiusPx) {
    this.radiusPx = radiusPx;
    invalidate();
  }

  public void setOnTouchAddedListener(OnTouchAddedListener listener) {
    this.listener = listener;
  }

  public void clear() {
    // Empties whichever list is current, including one supplied through setTouchPointList.
    touchPointList.clear();
    invalidate();
  }

  protected void commonInit() {
    touchPointList = new ArrayList<>();
    paint.setStyle(Paint.Style.FILL);
    setTouchColor(Color.RED);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    for (PointF point : touchPointList) {
      // Points are the raw event coordinates, so circles are placed in view coordinates.
      canvas.drawCircle(point.x, point.y, radiusPx, paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (isTouchEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
      // With maxTouches 3, the fourth tap adds nothing and reports onTouchMaxReached instead.
      if (touchPointList.size() >= maxTouches) {
        if (listener != null) {
          listener.onTouchMaxReached();
        }
      } else {
        touchPointList.add(new PointF(event.getX(), event.getY()));

        if (listener != null) {
          listener.onTouchAdded();
        }
      }


      invalidate();
    }
    // Returning false leaves the down event unconsumed, so this view receives no further events
    // from that gesture.
    return false;
  }

  public interface OnTouchAddedListener {
    void onTouchAdded();

    void onTouchMaxReached();
  }
}
