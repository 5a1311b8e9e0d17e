/*
 * A horizontal slider with evenly spaced tick marks, drawn by hand, with a bitmap thumb.
 * Attributes set the tick count, colours, radii and thumb at construction. onMeasure fixes the
 * height to the thumb and lays out the tick x positions, which setProgress, touch handling and
 * drawing all read. A touch drags the thumb freely, tracks the nearest tick as progress and snaps
 * to it on release. It reports to a ChangeListener on each position change and on each committed
 * tick. A progress of -1 means nothing is selected: the track is drawn without thumb or highlight.
 */
package com.samsung.sra.ucsf.gamecore.widget.seekbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.sra.ucsf.gamecore.R;

public class SeekBar extends View {

	private int progress = -1;
	/**
	 * Tick x positions in pixels, one per step; their values are set only in onMeasure.
	 */
	private float[] tickPositions;

	private int backgroundColor;
	private int foregroundColor;

	private int tickRadius;
	private int smallTickRadius;

	private int thumbPadding;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap thumbBitmap;
	private final RectF thumbRect = new RectF();

	/**
	 * Current thumb centre x, already clamped; during a drag it lies between ticks.
	 */
	private float progressX;

	private float startX;
	private float endX;
	private float centerY;

	private ChangeListener listener;

	public SeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		initAttrs(context, attrs, 0);
	}

	public SeekBar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initAttrs(context, attrs, defStyleAttr);
	}

	public void setOnSeekBarChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	public void setMax(int max) {
		// max is the number of ticks, so setMax(5) allows progress 0..4; positions stay 0 until
		// the next measure.
		tickPositions = new float[max];
	}

	public void setProgress(int progress) {
		// Out-of-range values are ignored without any change or callback.
		if (progress < 0 || progress > tickPositions.length - 1) {
			return;
		}

		this.progress = progress;
		progressX = clampX(tickPositions[this.progress]);
		invalidate();

		if (listener != null) {
			listener.onProgressChanged(this, this.progress);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Stops parent views such as scroll containers from taking over the gesture between down
		// and up or cancel.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				this.getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}

		return super.dispatchTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				performClick();
				// A down is accepted only while enabled and within the thumb's vertical band; the
				// thumb jumps to the finger at once.
				if (isEnabled() && isTouchInRange(y)) {
					progress = indexAt(x);
					progressX = clampX(x);
					if (listener != null) {
						listener.onPositionChanged(this, progressX, progress);
					}

					invalidate();
					return true;
				}
				// A rejected down still reports the unchanged position below and returns what
				// View.onTouchEvent returns, which decides whether later events come.
				break;
			// No enabled check here; the thumb follows the finger and progress tracks the nearest
			// tick.
			case MotionEvent.ACTION_MOVE:
				progress = indexAt(x);
				progressX = clampX(x);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				progress = indexAt(x);
				// On release the thumb snaps to the nearest tick's clamped x and the tick is
				// reported as committed.
				progressX = clampX(tickPositions[progress]);
				if (listener != null) {
					listener.onProgressChanged(this, progress);
				}
				break;
		}

		if (listener != null) {
			listener.onPositionChanged(this, progressX, progress);
		}

		invalidate();
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The height spec is ignored: the height is the thumb bitmap plus vertical padding.
		int height = thumbBitmap.getHeight() + getPaddingTop() + getPaddingBottom();

		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

		setMeasuredDimension(width, height);

		thumbRect.top = 0;
		thumbRect.bottom = thumbBitmap.getHeight();

		// Ends are inset by tickRadius so the end tick circles fit: width 420, padding 10 and
		// radius 10 give startX 20 and endX 400.
		startX = getPaddingLeft() + tickRadius;
		endX = width - getPaddingRight() - tickRadius;

		centerY = getPaddingTop() + thumbBitmap.getHeight() / 2f;

		// With those values and 5 ticks, spacing is 95 and ticks sit at 20, 115, 210, 305 and 400.
		float tickSpacing = (endX - startX) / (tickPositions.length - 1);
		for (int i = 0; i < tickPositions.length; i++) {
			tickPositions[i] = startX + i * tickSpacing;
		}

		if (progress >= 0 && progress <= tickPositions.length - 1) {
			progressX = clampX(tickPositions[progress]);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (progress > -1) {
			drawSelected(canvas);
		} else {
			drawUnselected(canvas);
		}
	}

	private void drawUnselected(Canvas canvas) {
		trackPaint.setColor(backgroundColor);
		canvas.drawLine(startX, centerY, endX, centerY, trackPaint);

		tickPaint.setColor(backgroundColor);
		for (int index = 0; index < tickPositions.length; index++) {
			float tickX = tickPositions[index];
			// Even-indexed ticks use the regular radius and odd ones the small radius.
			int tickRadius = index % 2 == 0 ? this.tickRadius : smallTickRadius;
			canvas.drawCircle(tickX, centerY, tickRadius, tickPaint);
		}
	}

	private void drawSelected(Canvas canvas) {
		if (progress < 0 || progress > tickPositions.length - 1) {
			return;
		}

		trackPaint.setColor(backgroundColor);
		canvas.drawLine(startX, centerY, endX, centerY, trackPaint);

		trackPaint.setColor(foregroundColor);
		canvas.drawLine(startX, centerY, progressX, centerY, trackPaint);
		for (int index = 0; index < tickPositions.length; index++) {
			float tickX = tickPositions[index];
			int tickRadius = index % 2 == 0 ? this.tickRadius : smallTickRadius;
			// Ticks at or left of the thumb take the foreground colour.
			tickPaint.setColor(tickX <= progressX ? foregroundColor : backgroundColor);
			canvas.drawCircle(tickX, centerY, tickRadius, tickPaint);
		}

		thumbRect.left = (progressX - thumbBitmap.getWidth() / 2f);
		thumbRect.right = (progressX + thumbBitmap.getWidth() / 2f);
		// The thumb is centred on progressX, and its rect spans from 0 to the bitmap height.
		canvas.drawBitmap(thumbBitmap, null, thumbRect, null);
	}

	private void initAttrs(@NonNull final Context context, @Nullable final AttributeSet attrs, @AttrRes final int defStyleAttr) {
		final Resources.Theme theme = context.getTheme();
		final TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.SeekBar, defStyleAttr, 0);

		try {
			setMax(a.getInt(R.styleable.SeekBar_max, 0));

			backgroundColor = a.getColor(R.styleable.SeekBar_backgroundColor, 0);
			foregroundColor = a.getColor(R.styleable.SeekBar_foregroundColor, 0);

			tickRadius = a.getDimensionPixelSize(R.styleable.SeekBar_tickMarkRadiusRegular, 0);
			smallTickRadius = a.getDimensionPixelSize(R.styleable.SeekBar_tickMarkRadiusSmall, 0);
			thumbPadding = a.getDimensionPixelSize(R.styleable.SeekBar_thumbPadding, 0);

			final Drawable thumbDrawable = a.getDrawable(R.styleable.SeekBar_thumbDrawable);

			int trackHeight = a.getDimensionPixelSize(R.styleable.SeekBar_barHeight, 0);
			trackPaint.setStrokeWidth(trackHeight);
			trackPaint.setStyle(Paint.Style.STROKE);

			tickPaint.setStyle(Paint.Style.FILL);

			// The thumb drawable must be a BitmapDrawable or this cast throws.
			thumbBitmap = ((BitmapDrawable)thumbDrawable).getBitmap();

			// This runs once the thumb and radii are read, which clampX needs, but before measure,
			// so tickPositions are still 0. onMeasure places the thumb again. An out-of-range
			// value leaves progress at -1.
			setProgress(a.getInt(R.styleable.SeekBar_progress, 0));
		} finally {
			a.recycle();
		}
	}

	private boolean isTouchInRange(float touchY) {
		// True only within the thumb bitmap's height, centred on the track line.
		return touchY >= centerY - thumbBitmap.getHeight() / 2f
				&& touchY <= centerY + thumbBitmap.getHeight() / 2f;
	}

	/**
	 * Nearest tick by midpoints: with ticks 20, 115, 210, x 70 passes the 67.5 midpoint and gives
	 * 1, x 163 passes 162.5 and gives 2; anything left of the first midpoint gives 0.
	 */
	private int indexAt(float x) {
		int index = 0;
		for (int i = 0; i < tickPositions.length; i++) {
			float tickX = tickPositions[i];
			if (i < tickPositions.length - 1 && x >= tickX + (tickPositions[i + 1] - tickX) / 2f) {
				index = i + 1;
			}
		}

		return index;
	}

	private float clampX(float x) {
		// Keeps the thumb centre this far in from each end: a 60 px thumb, radius 10 and padding 5
		// give 15, so with ticks 20..400 the centre stays within 35..385.
		int clampWidth = (int) (thumbBitmap.getWidth() / 2f) - tickRadius - thumbPadding;
		if (x < startX + clampWidth) {
			return startX + clampWidth;
		} else if (x > endX - clampWidth) {
			return endX - clampWidth;
		}

		return x;
	}

	/**
	 * onProgressChanged fires on a committed tick from setProgress or a release; onPositionChanged
	 * fires on each touch step with the thumb x in pixels.
	 */
	public interface ChangeListener {
		void onProgressChanged(SeekBar seekBar, int progress);

		void onPositionChanged(SeekBar seekBar, float x, int progress);
	}

}
