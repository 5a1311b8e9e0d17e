/*
 * Scrolling trace of a live signal. Each addNewData call runs one sample through an IIR filter,
 * turns the filtered value into a pixel height, appends it to a roughly 250-slot window and
 * redraws the whole window as one line. The window starts filled with -1 entries, which toPoints
 * drops, so the trace first appears at the right and shifts left as old entries are removed. For
 * the first 80 samples the trace sits at mid-height; after that the newest filtered sample is
 * scaled against the min and max of the last 80.
 */
package com.samsung.sra.ucsf.gamecore.widget.chart;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;

import com.samsung.sra.ucsf.gamecore.widget.filter.Filter;
import com.samsung.sra.ucsf.gamecore.widget.filter.IirFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lecho.lib.hellocharts.model.Line;

public class BpMeasureChartView extends BaseMeasureChartView {

	private static final int DEFAULT_LINE_COLOR = Color.parseColor("#fccb6f");

	/**
	 * Plotted pixel heights, oldest first; the x of each point is its index here.
	 */
	private List<Double> values = null;
	/**
	 * Sliding window of filtered samples whose min and max drive the scaling.
	 */
	private List<Double> filteredValues = null;

	private Filter filter = null;

	private int lineColor = DEFAULT_LINE_COLOR;
	private int lineWidth = 3;

	public BpMeasureChartView(Context context) {
		super(context);

		init();
	}

	public BpMeasureChartView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		init();
	}

	public BpMeasureChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	private void init() {
		filter = new IirFilter();

		values = new LinkedList<>();
		for (int i = 0; i < 250; i++) {
			values.add(-1d);
		}

		filteredValues = new LinkedList<>();
	}

	public void setLineColor(@ColorRes int lineColor) {
		this.lineColor = lineColor;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void addNewData(boolean isProblem, boolean historyMode, double newData) {
		filteredValues.add(filter.filter(newData));
		if (values.size() > 250) {
			values.remove(0);
		}

		// Up to 80 filtered samples are only collected, and the line stays flat at the midline;
		// the 81st trims the window back to 80.
		if (filteredValues.size() <= 80) {
			values.add(viewHeight / 2d);
		} else {
			filteredValues.remove(0);
			// Start values any real sample replaces, so after the loop these are the window's true
			// extremes.
			double max = Integer.MIN_VALUE;
			double min = Integer.MAX_VALUE;
			for (Double value : filteredValues) {
				if (max < value) max = value;
				if (min > value) min = value;
			}

			Double scaledValue = scaleValue(isProblem, historyMode, filteredValues.get(filteredValues.size() - 1), min, max, viewHeight);
			values.add(scaledValue);
		}

		drawChart(values);
	}

	/**
	 * Each call builds a new single-line chart from the whole list instead of appending to the
	 * current one.
	 */
	private void drawChart(List<Double> values) {
		List<Line> lines = new ArrayList<>();
		Line line = new Line(toPoints(values));
		line.setStrokeWidth(lineWidth);
		line.setColor(lineColor);
		line.setHasPoints(false);
		line.setFilled(false);
		lines.add(line);

		setLines(lines);
	}

	/**
	 * Three cases: no problem gives a flat midline, live mode gives a narrow swing around the
	 * midline, and history mode spreads the window over the middle two thirds.
	 */
	private double scaleValue(boolean isProblem, boolean historyMode, double value, double minValue, double maxValue, int viewHeight) {
		if (!isProblem) {
			return (viewHeight / 2d);
		}

		if (!historyMode) {
			double r = maxValue - minValue;
			// Live mode: an offset around the midline times 1/6 (0.3/1.8). With viewHeight 600, min
			// 0, r 2 and value 2 the result is 600*1/2/6 + 300 = 350.
			return ((viewHeight * (value - minValue - r / 2d)) / r) * (0.3 / 1.8) + viewHeight / 2d;
		} else {
			// Maps min to h/6 and max to 5h/6: with viewHeight 600, min gives 100 and max gives
			// 600*2/3 + 100 = 500.
			return (viewHeight * (value - minValue)) / (maxValue - minValue) * (2 / 3d) + viewHeight / 6d;
		}
	}
}
