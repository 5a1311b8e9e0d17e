/*
 * A hellocharts line chart whose vertical range is its own measured height in pixels, so
 * subclasses can pass values already scaled to 0..viewHeight. onMeasure records that height.
 * setLines then wraps the lines in chart data and pins both the maximum and the current viewport
 * to y 0..viewHeight. toPoints turns a sample list into chart points, using each sample's list
 * index as its x.
 */
package com.samsung.sra.ucsf.gamecore.widget.chart;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public abstract class BaseMeasureChartView extends LineChartView {

	protected int viewHeight = 0;

	public BaseMeasureChartView(Context context) {
		super(context);
	}

	public BaseMeasureChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseMeasureChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The height the measure spec gives, or the suggested minimum if the spec is UNSPECIFIED;
		// it stays 0 until the first measure pass.
		viewHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
	}

	protected void setLines(List<Line> lines) {
		LineChartData lineChartData = new LineChartData(lines);
		setLineChartData(lineChartData);

		Viewport maxViewport = getMaximumViewport();
		// Keeps the library's right bound and fixes top at viewHeight and bottom at 0, so values
		// plot at their pixel height.
		maxViewport.set(0, viewHeight, maxViewport.right, 0);
		setMaximumViewport(maxViewport);
		setCurrentViewport(maxViewport);

		refreshDrawableState();
	}

	protected List<PointValue> toPoints(List<Double> values) {
		List<PointValue> points = new ArrayList<>();
		for (int x = 0; x < values.size(); x++) {
			// Samples not above zero are skipped but x keeps the list index, so gaps stay in
			// place: [-1, 12.7, 0, 5] gives points (1,12) and (3,5), since y is truncated to int.
			if (values.get(x) > 0) points.add(new PointValue(x, values.get(x).intValue()));
		}

		return points;
	}
}
