/*
 * A seek bar that steps through a list of choices. It draws a tick mark for each step and, once
 * the user touches it or progress is set in code, a thumb plus a tooltip bubble showing the
 * selected choice's text with a triangle pointing down from it. setChoices sets the range so each
 * progress value indexes one choice, and it must run before the tooltip is drawn. The thumb starts
 * hidden; touch events, performClick and setProgress reveal it and turn the tooltip on, and it
 * then stays on. onDraw paints the ticks under the base track and thumb, then the tooltip and
 * triangle on top.
 */
package org.callatra.research.bp.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.List;

import org.researchstack.backbone.model.Choice;
import org.callatra.research.bp.R;

public class BpSeekBar extends android.support.v7.widget.AppCompatSeekBar {

    private static final String LOG_TAG = BpSeekBar.class.getCanonicalName();
    private List<Choice> mChoices;
    private boolean mShowTooltip = false;
    /**
     * Number of tick intervals to draw instead of one per progress step; any value of 0 or less,
     * including the default -1, means one tick per step.
     */
    private int staticTickMarkCount = -1;

    /**
     * Kept alongside the base class's copy so showInitialThumbState can report progress 0 to it
     * directly.
     */
    private OnSeekBarChangeListener seekBarChangeListener;

    public BpSeekBar(Context context) {
        this(context, null);
    }

    public BpSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public BpSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Field initializers such as mTextPaint and mDensity run after super() returns and before
        // this body, so mTextPaint already exists here even though it is declared further down.
        mTextPaint.setTextSize(14.0f * getResources().getDisplayMetrics().density);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_regular));

        mToolTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mToolTipPaint.setColor(getResources().getColor(R.color.gunmetal));
        mToolTipPaint.setStyle(Paint.Style.FILL);

        // The thumb stays hidden until the first touch, click or setProgress call.
        hideThumb();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        this.seekBarChangeListener = onSeekBarChangeListener;
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    public void setStaticTickMarkCount(int staticTickMarkCount) {
        this.staticTickMarkCount = staticTickMarkCount;
    }

    public int getTickRadius() {
        // Serves as the tooltip's corner radius and, scaled by 2/3, as the triangle's edge margin;
        // 4dp is 8px at density 2.
        return (int) (4 * mDensity);
    }

    @Override
    public void setProgress(int progress) {
        // Any progress set through this method reveals the thumb and tooltip; setChoices calls the
        // base method instead, so resetting to 0 there keeps them hidden.
        mShowTooltip = true;
        showThumb();
        super.setProgress(progress);
    }

    private float mDensity = getResources().getDisplayMetrics().density;
    private Drawable mTickMark = getResources().getDrawable(R.drawable.bp_tickmark);
    private Paint mToolTipPaint;
    private TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private void hideThumb() {
        setThumb(ResourcesCompat.getDrawable(getResources(), R.color.transparent, null));
    }

    private void showThumb() {
        setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.slider_horizontal, null));
    }

    public void setChoices(List<Choice> choices) {
        mChoices = choices;
        // Max is size minus one so progress 0..max indexes the list directly; five choices give
        // progress 0 to 4.
        setMax(choices.size() - 1);
        super.setProgress(0);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Ticks go first so the base track and thumb are painted over them.
        drawTickMarks(canvas);
        super.onDraw(canvas);

        if (mShowTooltip) {
            drawToolTip(canvas);
            drawTriangle(canvas);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down, move and up each reveal the thumb before the base class handles the event; other
        // actions go straight to the base class.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                showInitialThumbState();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        showInitialThumbState();
        return super.performClick();
    }

    protected void showInitialThumbState() {
        mShowTooltip = true;
        showThumb();

        // progress 0 fires no change on its own, so report it to the listener
        if (getProgress() == 0 && seekBarChangeListener != null) {
            seekBarChangeListener.onProgressChanged(this, getProgress(), true);
        }
    }

    protected void drawTickMarks(Canvas canvas) {
        int progress = getProgress();

        // Draw a fixed number of tick marks when a static count is set
        boolean useStaticTickMarks = staticTickMarkCount > 0;

        if (mTickMark != null) {
            // With no static count there is one interval per progress step, so max 4 gives 4
            // intervals and 5 ticks.
            int count = getMax();
            if (useStaticTickMarks) {
                count = staticTickMarkCount;
                if (progress > 0) {
                    // Maps progress onto the static interval scale: with max 20 and count 5 each
                    // interval is 4 steps, so progress 8 becomes 8/4+1 = 3 and ticks 0 to 2 take
                    // the highlight color.
                    progress = (progress / (getMax() / count)) + 1;
                }
            }

            // Zero or one interval draws no ticks.
            if (count > 1) {
                int w = mTickMark.getIntrinsicWidth();
                int h = mTickMark.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, so it falls back to a 2px box
                // centered on the origin.
                int half_w = w >= 0 ? w / 2 : 1;
                int half_h = h >= 0 ? h / 2 : 1;
                mTickMark.setBounds(-half_w, -half_h, half_w, half_h);
                final float spacing = ((float) (getWidth() - getPaddingLeft() - getPaddingRight())) / count;
                final int saveCount = canvas.save();
                // The canvas starts at the left padding on the vertical center and moves one
                // spacing per tick, so tick i lands at paddingLeft + i * spacing and the last one
                // on the right padding edge.
                canvas.translate(getPaddingLeft(), getHeight() / 2);
                for (int i = 0; i <= count; i++) {
                    // Ticks before the current position take the highlight color and the rest
                    // grey; the filter is set on every pass because one drawable is reused for all
                    // ticks.
                    if (i < progress) {
                        mTickMark.setColorFilter(getResources().getColor(R.color.greenyBlue), PorterDuff.Mode.SRC_IN);
                    } else {
                        mTickMark.setColorFilter(getResources().getColor(R.color.progressGrey), PorterDuff.Mode.SRC_IN);
                    }
                    mTickMark.draw(canvas);
                    canvas.translate(spacing, 0);
                }
                canvas.restoreToCount(saveCount);
            }
        }
    }

    /**
     * Draws the tooltip on the canvas given text and currentX coordinate
     * which diplays the tooltip over its indicated position
     * @param canvas to draw on
     */
    void drawToolTip(Canvas canvas) {
        int progress = getProgress();

        // need to draw it at (getProgress() / maxLabel) * width
        int width = getWidth() - getPaddingLeft() - getPaddingRight();

        // This uses the padded width, like the ticks. With a single choice this
        // is 0/0, and the cast below turns it into 0.
        float percent = progress / (float) getMax();

        // Matches the x at which the tick for this progress is drawn.
        int currentX = getPaddingLeft() + (int) (width * percent);
        // The bubble top sits 60dp above the vertical center, so its 30dp height ends 30dp above
        // center, where drawTriangle starts.
        int currentY = (int) (getHeight() / 2f) - (int) (mDensity * 60);

        final int saveCount = canvas.save();

        // Requires setChoices to have run with a list covering the current progress.
        String text = mChoices.get(progress).getText();
        int margin = (int) (mDensity * 6);
        int textWidth = (int) mTextPaint.measureText(text) + (margin * 2);

        // ensure background is at least 60dp wide
        textWidth = Math.max(textWidth, (int) (mDensity * 60));

        float textHeight = mDensity * 30;

        // keep view, by bounding it using the current width
        int startX = currentX - (int) (textWidth / 2f);

        // Clamps the bubble inside the view: with textWidth 120 and currentX 40, startX would be
        // -20 and becomes 0.
        if (startX < 0) {
            startX = 0;
        } else if (startX + textWidth > getWidth()) {
            startX = getWidth() - textWidth;
        }

        RectF bounds = new RectF(0, 0, textWidth, textHeight);

        canvas.translate(startX, currentY);
        canvas.drawRoundRect(bounds, getTickRadius(), getTickRadius(), mToolTipPaint);

        canvas.translate(0, margin);
        // Text is centered horizontally, and its baseline sits at half height plus the 6dp margin,
        // 21dp down the 30dp box.
        canvas.drawText(text, textWidth / 2, textHeight / 2f, mTextPaint);

        canvas.restoreToCount(saveCount);
    }

    private void drawTriangle(Canvas c) {

        float percent = getProgress() / (float) getMax();

        int triangleLength = (int) (20 * mDensity);
        // The triangle's top edge meets the bubble bottom 30dp above center, and its apex points
        // 10dp further down.
        int currentY = (int) (getHeight() / 2f) - (int) (mDensity * 30);
        int currentX = getPaddingLeft() + (int) (percent * (getWidth() - getPaddingLeft() - getPaddingRight()));

        int max = getWidth() - triangleLength - ((getTickRadius() * 2) / 3);
        int min = (getTickRadius() * 2) / 3;
        // Keeps the triangle off the view edges by two thirds of the tick radius; at density 2
        // that is 16/3 = 5px on each side.
        int startX = Math.min(max, Math.max(min, currentX - (triangleLength/2)));

        Point p1 = new Point(startX, currentY);
        Point p2 = new Point(startX + (triangleLength/2), currentY + (int) (mDensity * 10));
        Point p3 = new Point(startX + triangleLength, currentY);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        path.close();

        c.drawPath(path, mToolTipPaint);
    }
}
