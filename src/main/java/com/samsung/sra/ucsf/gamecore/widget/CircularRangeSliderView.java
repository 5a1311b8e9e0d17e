/*
 * Dial view that keeps its range as a start in 0..max-1 and an end in start..start+max-1. setRange
 * enforces that shape for every change, whether it comes from setMax, from code or from a drag. A
 * drag picks the nearer thumb on touch-down and turns each move into a dial position by angle. The
 * listener hears of the new range only when it changed.
 */
package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dial of max positions (position 0 at the top, clockwise) with two thumbs that bound a range.
 * The start is a position on the dial; the end is absolute, start plus the span, so it may pass
 * max when the range goes over the top.
 */
public class CircularRangeSliderView extends View {

    public interface Listener {
        void onSliderChanged(int start, int end);
    }

    private static final int NO_THUMB = 0;
    private static final int START_THUMB = 1;
    private static final int END_THUMB = 2;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint startThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint endThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dial = new RectF();
    /**
     * Twelve density-independent pixels, used as the thumb radius, the track width and the inset
     * of the dial from the view edge; doubled, it is the touch-down reach.
     */
    private final float thumbRadius;

    private int max = 1;
    private int start;
    private int end;
    private int draggedThumb = NO_THUMB;
    private Listener listener;

    public CircularRangeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(thumbRadius);
        trackPaint.setColor(Color.LTGRAY);
        rangePaint.set(trackPaint);
        rangePaint.setColor(Color.rgb(0x1F, 0x3A, 0x5F));
        startThumbPaint.setColor(Color.rgb(0x5C, 0x6B, 0xC0));
        endThumbPaint.setColor(Color.rgb(0xF5, 0xA6, 0x23));
    }

    public void setMax(int max) {
        this.max = max;
        // Wraps the current start and span again against the new max.
        setRange(start, end);
    }

    /**
     * end is absolute; a span of a full turn or more is taken modulo max.
     */
    public void setRange(int start, int end) {
        this.start = wrap(start);
        // Example with max 12: setRange(10, 2) gives start 10 and end 10 + wrap(-8) = 14, while
        // setRange(3, 15) gives end 3, an empty range.
        this.end = this.start + wrap(end - start);
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final float radius = Math.min(w, h) / 2f - thumbRadius;
        dial.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(dial, trackPaint);
        // The sweep is the span as a share of 360 degrees. With max 12, start 10 and end 14, the
        // arc runs 120 degrees, starting at 210.
        canvas.drawArc(dial, angleOf(start), 360f * (end - start) / max, false, rangePaint);
        drawThumb(canvas, start, startThumbPaint);
        drawThumb(canvas, end, endThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final float toStart = distanceToThumb(event, start);
                final float toEnd = distanceToThumb(event, end);
                // A press farther than two thumb radii from both thumbs is declined, so the rest
                // of that gesture is not delivered here.
                if (Math.min(toStart, toEnd) > 2 * thumbRadius) {
                    return false;
                }
                // On a tie, the start thumb wins.
                draggedThumb = toStart <= toEnd ? START_THUMB : END_THUMB;
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb == NO_THUMB) {
                    return false;
                }
                moveThumb(positionAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = NO_THUMB;
                return true;
        }
        return false;
    }

    /**
     * The moved thumb takes the position; the other keeps its place on the dial.
     */
    private void moveThumb(int position) {
        final int newStart = draggedThumb == START_THUMB ? position : start;
        final int endPosition = draggedThumb == END_THUMB ? position : end;
        // A drag that lands on the same range calls neither setRange nor the listener.
        if (newStart == start && newStart + wrap(endPosition - newStart) == end) {
            return;
        }
        setRange(newStart, endPosition);
        if (listener != null) {
            listener.onSliderChanged(start, end);
        }
    }

    private int positionAt(float x, float y) {
        // Clockwise angle from the top, in degrees 0..360.
        final double angle = Math.toDegrees(Math.atan2(x - dial.centerX(), dial.centerY() - y));
        // atan2 yields -180..180, so 360 is added before scaling and wrap folds the result. With
        // max 24, a touch right of centre gives 90 degrees, (90 + 360) * 24 / 360 = 30, and
        // wrap(30) = 6.
        return wrap((int) Math.round((angle + 360) * max / 360));
    }

    /** The dial position of p, 0..max-1. */
    private int wrap(int p) {
        // Also works for negative input, which % alone does not: with max 12, wrap(-1) is (-1 +
        // 12) % 12 = 11.
        return (p % max + max) % max;
    }

    private float angleOf(int position) {
        // Canvas angles start at three o'clock and turn clockwise on screen, so 90 is taken off to
        // put position 0 at the top.
        return 360f * position / max - 90;
    }

    private float distanceToThumb(MotionEvent event, int position) {
        final double angle = Math.toRadians(angleOf(position));
        final float x = dial.centerX() + (float) (dial.width() / 2 * Math.cos(angle));
        final float y = dial.centerY() + (float) (dial.height() / 2 * Math.sin(angle));
        return (float) Math.hypot(event.getX() - x, event.getY() - y);
    }

    private void drawThumb(Canvas canvas, int position, Paint paint) {
        final double angle = Math.toRadians(angleOf(position));
        canvas.drawCircle(dial.centerX() + (float) (dial.width() / 2 * Math.cos(angle)),
                dial.centerY() + (float) (dial.height() / 2 * Math.sin(angle)), thumbRadius, paint);
    }
}
