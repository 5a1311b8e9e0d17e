// Replaces ResearchStack's ArcDrawable (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A progress arc of a given sweep and stroke width, optionally over a faint full circle. */
public class ArcDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path.Direction direction = Path.Direction.CW;
    private float sweepAngle;
    private boolean includeFullCirclePreview;

    public ArcDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        previewPaint.setStyle(Paint.Style.STROKE);
        previewPaint.setColor(Color.LTGRAY);
    }

    public void setArchWidth(float width) {
        paint.setStrokeWidth(width);
        previewPaint.setStrokeWidth(width);
        invalidateSelf();
    }

    public void setDirection(Path.Direction direction) {
        this.direction = direction;
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidateSelf();
    }

    public void setFullCirclePreviewColor(int color) {
        previewPaint.setColor(color);
        invalidateSelf();
    }

    public void setIncludeFullCirclePreview(boolean include) {
        includeFullCirclePreview = include;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        RectF oval = new RectF(getBounds());
        oval.inset(inset, inset);
        if (includeFullCirclePreview) {
            canvas.drawOval(oval, previewPaint);
        }
        float sweep = direction == Path.Direction.CW ? sweepAngle : -sweepAngle;
        canvas.drawArc(oval, -90, sweep, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
