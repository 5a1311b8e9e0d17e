/*
 * Draws one or more dated value series as smoothed curves across a window of days that ends with
 * today, with a vertical grid, an optional dashed baseline per series, date labels, a two-column
 * legend and a value bubble on one highlighted point. Callers add data sets and set the Y-axis
 * range and options, then draw() runs the pipeline: each set is sorted and mapped to pixel points,
 * turned into a cubic Bezier path, and its points are cached in lastNormalizedData. onTouchEvent
 * searches that cache for the point nearest the finger, stores its index, and invalidates, so the
 * next draw() highlights that index. The setters only store values and do not invalidate, so
 * callers redraw themselves.
 */
package org.callatra.research.bp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.researchstack.backbone.utils.LogExt;
import org.callatra.research.bp.R;

/**
 * Before drawing, set graphYAxisMax and graphYAxisMin to different values: both start at 0, and
 * calculateYForScore divides by their difference.
 */
public class BpTrendsGraphView extends View {
    private static final String LOG_TAG = BpTrendsGraphView.class.getCanonicalName();
    /**
     * Null until the first addDataSet call. Its order sets each set's legend slot and its slot in
     * lastNormalizedData.
     */
    protected List<TrendsGraphViewDataSet> dataSets;

    /**
     * getNumberOfLines adds 3 to this, so the grid has 8 sections and 9 vertical lines.
     */
    private static int DEFAULT_NUMBER_LINES = 5;
    private Paint mLinePaint;
    private Paint mCurvePaint;
    private Paint mDashedPaint;
    private TextPaint mLegendTextPaint;
    private TextPaint mNotEnoughDataTextPaint;
    private Paint mBubbleTextPaint;
    private Paint mBubblePaint;
    /**
     * Display density scale factor; every dp size in this class is multiplied by it to get pixels.
     */
    private float mDensity;
    private int mVerticalLineColor;

    private boolean hideLegends = false;
    private boolean hideVerticalLines = false;
    /**
     * Window length counted in whole days ending at the last millisecond of today, so 1 means
     * today only. It also picks the date-label format in drawLabels.
     */
    private int graphDurationInDays = 1;

    /**
     * graphYAxisMin maps to the bottom of the padded plot area and graphYAxisMax to the top.
     * Values outside the range are not clamped and land outside that area.
     */
    private int graphYAxisMax;
    private int graphYAxisMin;
    /**
     * When set, cubicCurvedPath prepends a point at x = 0 with the first point's y, so the curve
     * starts at the left edge.
     */
    private boolean alwaysConnectToBeginningOfGraph = false;
    /**
     * When set, curve segments whose end point lies right of the view's width are left out of the
     * path.
     */
    private boolean hideFutureDataPoints = true;

    /**
     * Rebuilt on every draw with one list per data set, in dataSets order. onTouchEvent searches
     * it.
     */
    private List<List<PointF>> lastNormalizedData;
    /**
     * A position inside a single set's point list, found by searching all sets.
     * drawHighlightedData applies the same index to every set.
     */
    private Integer lastTouchHighlightIndex = null;
    /**
     * Null means no touch yet, and each set then highlights its latest point inside the view.
     */
    private PointF lastTouchPoint = null;
    private int highlightedRadiusInDp = 4;
    private boolean enableHighlighting = true;

    public BpTrendsGraphView(Context context) {
        super(context);
        commonInit();
    }

    public BpTrendsGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public BpTrendsGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    @TargetApi(21)
    public BpTrendsGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    /*
        Setter functions for properties
     */

    public void setHideLegends(boolean hideLegends) {
        this.hideLegends = hideLegends;
    }

    public void setHideVerticalLines(boolean hideVerticalLines) {
        this.hideVerticalLines = hideVerticalLines;
    }

    public void setGraphDurationInDays(int graphDurationInDays) {
        this.graphDurationInDays = graphDurationInDays;
        // New day boundaries move every point's x, so the touch point is dropped and the highlight
        // goes back to the latest visible point.
        lastTouchPoint = null;
    }

    public void setYAxisMin(int graphYAxisMin) {
        this.graphYAxisMin = graphYAxisMin;
    }

    public void setYAxisMax(int graphYAxisMax) {
        this.graphYAxisMax = graphYAxisMax;
    }

    public void setAlwaysConnectToBeginningOfGraph(boolean alwaysConnectToBeginningOfGraph) {
        this.alwaysConnectToBeginningOfGraph = alwaysConnectToBeginningOfGraph;
    }

    public void setHideFutureDataPoints(boolean hideFutureDataPoints) {
        this.hideFutureDataPoints = hideFutureDataPoints;
    }

    /**
     * @param highlightedRadiusInDp number of density-independent pixels, to scale within)
     * @see android.util.TypedValue#applyDimension(int, float, android.util.DisplayMetrics)
     */
    public void setHighlightedRadius(int highlightedRadiusInDp) {
        this.highlightedRadiusInDp = highlightedRadiusInDp;
    }

    /**
     * For example, the default 4 dp at density 2.0 gives an 8 px dot radius.
     */
    private float getHighlightedRadiusInPx() {
        return highlightedRadiusInDp * mDensity;
    }

    /**
     * Set whether to allow the user to tap on values in the graph to drop view showing an exact value
     *
     * @param enableHighlighting whether to allow tapping on nearest value in the graph
     */
    public void setEnableHighlighting(boolean enableHighlighting) {
        this.enableHighlighting = enableHighlighting;
    }

    /**
     * Called from every constructor. It builds the reusable paints once so draw() does not have
     * to.
     */
    protected void commonInit() {
        // Render this view in software
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mDensity = getResources().getDisplayMetrics().density;

        mVerticalLineColor = 0xffcccccc;

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Style.STROKE);
        mLinePaint.setStrokeWidth(3 * mDensity);

        mCurvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurvePaint.setColor(Color.GREEN);
        mCurvePaint.setStyle(Style.STROKE);
        mCurvePaint.setStrokeWidth(3 * mDensity);

        mDashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashedPaint.setColor(Color.GREEN);
        mDashedPaint.setStyle(Style.STROKE);
        mDashedPaint.setStrokeWidth(2 * mDensity);
        // The dash pattern is 2 dp of line followed by a 6 dp gap.
        mDashedPaint.setPathEffect(
                new DashPathEffect(new float[] { 2 * mDensity, 6 * mDensity }, 0));

        mLegendTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mLegendTextPaint.setTextSize(
                13 * getResources().getDisplayMetrics().density);
        mLegendTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.coolGrey2, null));
        mLegendTextPaint.setTextAlign(Align.CENTER);
        mLegendTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_regular));

        mNotEnoughDataTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mNotEnoughDataTextPaint.setTextSize(
                15 * getResources().getDisplayMetrics().density);
        mNotEnoughDataTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.gunmetal, null));
        mNotEnoughDataTextPaint.setTextAlign(Align.CENTER);
        mNotEnoughDataTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_bold));

        mBubbleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mBubbleTextPaint.setTextSize(
                23 * getResources().getDisplayMetrics().density);
        mBubbleTextPaint.setColor(Color.WHITE);
        mBubbleTextPaint.setTextAlign(Align.CENTER);
        mBubbleTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_bold));

        mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBubblePaint.setColor(getResources().getColor(R.color.gunmetal));
        mBubblePaint.setStyle(Style.FILL);
    }

    /**
     * Returns true as soon as any set holds at least one point, so a single measurement counts as
     * enough.
     */
    public boolean hasEnoughDataToGraph() {
        if (dataSets == null || dataSets.isEmpty()) {
            return false;
        }

        for (TrendsGraphViewDataSet dataSet : dataSets) {
            if (!dataSet.data.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the list but keeps the instance, and leaves the touch state and lastNormalizedData
     * as they are until the next draw.
     */
    public void clearData() {
        if (dataSets != null) {
            dataSets.clear();
        }
    }

    public void addDataSet(TrendsGraphViewDataSet dataSet) {
        if (dataSets == null) {
            dataSets = new ArrayList<>();
        }
        dataSets.add(dataSet);
    }

    /**
     * Draws in back-to-front order: grid, then baseline, curve and highlight for each set, then
     * labels, legends and the overlay. Each set's bubble is drawn right after its own curve, so a
     * later set's curve can cover an earlier bubble.
     */
    @Override
    public void draw(Canvas canvas) {
        // Call the superclass draw() method
        super.draw(canvas);

        if (!hideVerticalLines) {
            drawVerticalLines(canvas);
        }

        // A fresh list per pass keeps the cached positions in step with the current dataSets
        // order.
        lastNormalizedData = new ArrayList<>();

        if (dataSets != null) {
            for (TrendsGraphViewDataSet dataSet : dataSets) {
                drawBaselineMeasurements(canvas, dataSet);
                List<PointF> normalizedData = drawCurvedPath(canvas, dataSet);
                lastNormalizedData.add(normalizedData);
                drawHighlightedData(canvas, dataSet, normalizedData);
            }
        }

        if (!hideLegends) {
            drawLabels(canvas);
            drawLegends(canvas);
            // The empty-data message is drawn only when legends are shown.
            drawNotEnoughDataOverlay(canvas);
        }
    }

    private void drawNotEnoughDataOverlay(Canvas canvas) {
        if (hasEnoughDataToGraph()) {
            return;
        }

        String message = getResources().getString(R.string.bp_graph_single_data_message).toUpperCase();
        // The layout is as wide as the canvas, so a long message wraps onto several lines.
        StaticLayout legendLabel = new StaticLayout(message, mNotEnoughDataTextPaint, canvas.getWidth(),
                Alignment.ALIGN_NORMAL, 1, 0, false);

        canvas.save();

        // The X shift to half the width works with the CENTER alignment set on
        // mNotEnoughDataTextPaint. The Y shift centers the layout's height within the plot area.
        canvas.translate(getWidth() / 2, getGraphHeight() / 2f - legendLabel.getHeight() / 2);
        legendLabel.draw(canvas);
        canvas.restore();
    }

    /**
     * Plot area height: the view height less the legend block and 8 dp of padding. Grid lines,
     * curves and the touch search are bounded by it.
     */
    private float getGraphHeight() {
        return getHeight() - getLegendHeight() - getGraphYPaddingVertical();
    }

    private float getLegendHeight() {
        if (dataSets == null || dataSets.isEmpty() || hideLegends) {
            return 0;
        }

        // Legends sit two per row, and (size + 1) / 2 in integer math rounds the row count up. For
        // example, 3 sets give 2 rows and 180 dp.
        return 90 * mDensity * ((dataSets.size() + 1) / 2);
    }

    private float getGraphYPaddingVertical() {
        return 8 * mDensity;
    }

    private void drawBaselineMeasurements(Canvas canvas, TrendsGraphViewDataSet dataSet) {
        if (dataSet.getBaselineValue() == null) {
            return;
        }

        // intValue drops any fractional part of the baseline before it goes through the same Y
        // mapping as the data.
        float y = calculateYForScore(dataSet.getBaselineValue().intValue());
        // The shared dashed paint is recolored for each set, so every baseline takes its own set's
        // color.
        mDashedPaint.setColor(getResources().getColor(dataSet.colorId));

        int startingX = 0;
        int stoppingX = getWidth();
        canvas.drawLine(startingX, y, stoppingX, y, mDashedPaint);
    }

    private void drawVerticalLines(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.progressGrey, null));
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(1 * mDensity);

        int numberOfLines = getNumberOfLines();

        int totalWidth = getWidth();
        float totalHeight = getGraphHeight();

        // The section width is cut to whole pixels. For example, a width of 1004 gives 125.5 and
        // then 125, so the last line falls at x = 1000 and not at the right edge.
        float widthOfEachSection = totalWidth / (float)numberOfLines;
        int increment = (int) widthOfEachSection;

        Log.d(LOG_TAG, "Width: " + totalWidth + ", increment: " + increment);

        // The <= bound draws numberOfLines + 1 lines, covering both ends of the sections.
        for (int lineIndex = 0; lineIndex <= numberOfLines; lineIndex++) {
            float x = lineIndex * increment;
            canvas.drawLine(x, 0, x, totalHeight, paint);
        }
    }

    private int getNumberOfLines() {
        return DEFAULT_NUMBER_LINES + 3;
    }

    private void drawLegends(Canvas canvas) {
        if (dataSets == null) {
            return;
        }

        int totalHeight = getHeight();
        float legendHeight = getLegendHeight();

        for (int i = 0; i < dataSets.size(); i++) {
            // Even indexes fill the left half and odd indexes the right half, and i / 2 picks the
            // row.
            int row = i / 2;
            TrendsGraphViewDataSet dataSet = dataSets.get(i);

            int save = canvas.save();

            // 1. Create a static layout with the dataSet label
            String label = dataSet.label;

            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(15 * getResources().getDisplayMetrics().density);
            textPaint.setColor(Color.BLACK);

            // Calculate bounding box
            int labelPadding = (int) (6 * mDensity);
            // Padding is added on both sides of the measured text so the StaticLayout is wide
            // enough not to wrap the label.
            int labelWidth = (int) textPaint.measureText(label) + labelPadding * 2;

            FontMetrics fm = textPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top + fm.leading;
            float circleDiameter = 12 * mDensity;
            // The colored legend dot uses the full 12 dp as its radius.
            float circleRadius = circleDiameter;
            float marginVertical = 35 * mDensity;

            // Rows step down by one text height plus one 35 dp margin each. For example, row 0
            // starts 35 dp down and row 1 starts textHeight + 70 dp down, both measured after one
            // textHeight below the top of the legend block.
            float offsetYLabel = row * textHeight + marginVertical * (row + 1);
            float offsetYCircle = row * textHeight + marginVertical * (row + 1);

            float discreteTranslateY = totalHeight - legendHeight;
            float translateYLabel = discreteTranslateY + textHeight + offsetYLabel;
            float translateYCircle =
                    discreteTranslateY + textHeight + offsetYCircle + circleDiameter;

            float translateXText = 0;
            float translateXCircle = 0;

            if ((i % 2) == 0) {
                translateXText = 0;
                translateXCircle = 0;
            } else {
                translateXText = getWidth() / 2;
                translateXCircle = getWidth() / 2;
            }

            Log.d(LOG_TAG, "Text height: " + textHeight);

            StaticLayout legendLabel = new StaticLayout(label, textPaint, labelWidth, Alignment.ALIGN_NORMAL, 1, 0,
                    true);

            // 2. Draw the bubble
            Paint bubblePaint = new Paint();
            bubblePaint.setColor(getResources().getColor(dataSet.colorId));
            bubblePaint.setStyle(Style.FILL);
            canvas.drawCircle(translateXCircle + circleRadius, translateYCircle, circleRadius, bubblePaint);

            // 3. Go to top left of bubble and draw label
            canvas.translate(translateXText + circleRadius * 2 + labelPadding, translateYLabel);
            legendLabel.draw(canvas);

            canvas.restoreToCount(save);
        }
    }

    private void drawLabels(Canvas canvas) {
        int totalHeight = getHeight();
        int totalWidth = getWidth();

        long start = getGraphStartTime();
        long end = getGraphEndTime();

        // Start, midpoint and end of the window, drawn at the left, center and right.
        Date[] dates =
                new Date[] {
                        new Date(start), new Date(start + (end - start) / 2), new Date(end)
                };

        SimpleDateFormat sdf;
        // One day shows hours, more than 360 days adds the year, and anything else shows month and
        // day.
        if (graphDurationInDays == 1) {
            sdf = new SimpleDateFormat("hh:00 a");
        } else if (graphDurationInDays > 360) {
            sdf = new SimpleDateFormat("MMM dd, yyyy");
        } else {
            sdf = new SimpleDateFormat("MMM dd");
        }

        for (int i = 0; i < dates.length; i++) {
            int save = canvas.save();

            Date date = dates[i];

            // With 2 days the midpoint is the last millisecond of yesterday, the same date as the
            // start label. So the middle slot shows the end date instead, and the right slot is
            // skipped.
            if (graphDurationInDays == 2 && i == 1) {
                date = dates[i + 1];
            }

            String label = sdf.format(date);

            // Calculate bounding box
            int labelWidth = (int) mLegendTextPaint.measureText(label);

            float translateXText = 0;

            FontMetrics fm = mLegendTextPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top + fm.leading;

            Log.d(LOG_TAG, "Text height: " + textHeight);

            StaticLayout legendLabel = new StaticLayout(label, mLegendTextPaint, labelWidth, Alignment.ALIGN_NORMAL, 1,
                    0, true);

            boolean shouldSkipDraw = false;

            float discreteTranslateY = totalHeight - getLegendHeight();
            if (i == 0) {
                // Start date
                translateXText = 0;
            } else if (i == 1) {
                // Middle date
                translateXText = getWidth() / 2 - labelWidth / 2;
            } else if (i == 2) {
                // Last date
                translateXText = totalWidth - labelWidth;

                // A two-day graph already shows the end date in the middle position
                if (graphDurationInDays == 2) {
                    shouldSkipDraw = true;
                }
            }

            if (!shouldSkipDraw) {
                // Half the label width is added back because mLegendTextPaint is CENTER-aligned,
                // which centers text on the layout's left edge. The labels sit one text height
                // below the top of the legend block.
                canvas.translate(translateXText + labelWidth / 2,
                        discreteTranslateY + textHeight);
                legendLabel.draw(canvas);
                canvas.restoreToCount(save);
            }
        }
    }

    private void drawHighlightedData(Canvas canvas, TrendsGraphViewDataSet dataSet,
            List<PointF> normalizedData) {

        if (!enableHighlighting) {
            return;
        }

        if (canvas == null || normalizedData == null || dataSet == null) {
            return;
        }

        // Both lists hold one entry per point in the same sorted order, and the index chosen below
        // is used in both. An empty set passes this check with two empty lists and draws nothing.
        if (normalizedData.size() != dataSet.data.size()) {
            LogExt.e(BpTrendsGraphView.class, "Normalized data and DataSet data have different sizes");
            return;
        }

        // Without a touch point, highlight the last point inside the view's width;
        // otherwise highlight the last touched point
        int mostRecentIndex = -1;

        // The points are sorted by time, so the last one inside [0, width] is the most recent
        // visible point.
        if (lastTouchPoint == null) {
            for (int i = 0; i < normalizedData.size(); i++) {
                PointF pointf = normalizedData.get(i);
                if (pointf.x >= 0 && pointf.x <= getWidth()) {
                    mostRecentIndex = i;
                }
            }
        } else {
            mostRecentIndex = lastTouchHighlightIndex;
        }

        if (mostRecentIndex >= 0 && !normalizedData.isEmpty()) {
            // An index found in a longer set can exceed this set's size, so it is moved to this
            // set's last point. For example, index 5 in a 3-point set becomes 2.
            if (mostRecentIndex >= normalizedData.size() && mostRecentIndex != 0) {
                LogExt.d(BpTrendsGraphView.class,
                        "Detected invalid highlight index, setting to last measurement");
                mostRecentIndex = normalizedData.size() - 1;
            }
            PointF point = normalizedData.get(mostRecentIndex);
            mLinePaint.setColor(ResourcesCompat.getColor(getResources(), dataSet.colorId, null));
            // mLinePaint is shared with drawCurvedPath, so it goes back to STROKE after the filled
            // dot or the next set's curve would be filled.
            mLinePaint.setStyle(Style.FILL_AND_STROKE);
            canvas.drawCircle(point.x, point.y, getHighlightedRadiusInPx(), mLinePaint);
            mLinePaint.setStyle(Style.STROKE);

            double value = dataSet.data.get(mostRecentIndex).value;
            drawToolTip(canvas, point.x, point.y, value, dataSet.decimalPlaces);
        }
    }

    /**
     * Searches every set's points that lie inside the view width and plot height, using
     * straight-line distance. It returns the position within whichever list holds the nearest
     * point, and -1 if no point is in bounds. Because of <=, a later point wins a tie.
     */
    private int indexOfClosestDataPoint(@NonNull List<List<PointF>> animatablePaths, PointF point) {
        int closestIndex = -1;
        float closestDistance = Float.MAX_VALUE;

        float totalHeight = getGraphHeight();
        float totalWidth = getWidth();

        for (List<PointF> pathPoints : animatablePaths) {
            for (int i = 0; i < pathPoints.size(); i++) {
                PointF curPoint = pathPoints.get(i);
                if (curPoint.x >= 0 && curPoint.x <= totalWidth
                        && curPoint.y >= 0 && curPoint.y <= totalHeight) {
                    float deltaX = curPoint.x - point.x;
                    float deltaY = curPoint.y - point.y;
                    float distance = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    if (distance <= closestDistance) {
                        closestIndex = i;
                        closestDistance = distance;
                    }
                }
            }
        }
        return closestIndex;
    }

    protected long getGraphStartTime() {
        // For example, with 7 days the window starts at midnight six days ago, and getGraphEndTime
        // ends it at the last millisecond of today.
        return DateTime.now().withTimeAtStartOfDay().minusDays(graphDurationInDays - 1).toDate().getTime();
    }

    protected long getGraphEndTime() {
        return DateTime.now().withTimeAtStartOfDay().plusDays(1).minusMillis(1).toDate().getTime();
    }

    @NonNull
    private List<PointF> drawCurvedPath(Canvas canvas, TrendsGraphViewDataSet dataSet) {
        if (dataSet.data.size() >= 1) {

            // normalizeData sorts dataSet.data in place. drawHighlightedData relies on this when
            // it reads values from dataSet.data by a normalized-point index.
            List<PointF> normalizedData = normalizeData(dataSet);
            Path path = cubicCurvedPath(normalizedData, dataSet);
            mLinePaint.setColor(ResourcesCompat.getColor(getResources(), dataSet.colorId, null));
            canvas.drawPath(path, mLinePaint);

            return normalizedData;
        } else {
            Log.d(LOG_TAG, "Skipping trend line (trendsGraphViewData.identifier), not enough data points");
        }
        // The empty list still takes its slot in lastNormalizedData, so slots stay aligned with
        // dataSets.
        return Collections.emptyList();
    }

    private Path cubicCurvedPath(List<PointF> normalizedData, TrendsGraphViewDataSet dataSet) {
        Path path = new Path();

        // The point is prepended to a copy, so the cached normalized points and highlight indexes
        // stay one-to-one with the data.
        List<PointF> normalizedDataCopy = new ArrayList<>(normalizedData);
        if (alwaysConnectToBeginningOfGraph) {
            normalizedDataCopy = new ArrayList<>(normalizedData);
            PointF startingPointAtY = new PointF(0, normalizedData.get(0).y);
            normalizedDataCopy.add(0, startingPointAtY);
        }

        PointF startingPoint = normalizedDataCopy.get(0);

        path.moveTo(startingPoint.x, startingPoint.y);

        PointF lastMirroredPoint = startingPoint;
        PointF lastNormalizedPoint = startingPoint;
        // Each segment starts with the previous control point reflected through the previous end
        // point, which keeps the tangent smooth at every joint. At i = 0 the segment goes from the
        // start point to itself.
        for (int i = 0; i < normalizedDataCopy.size(); i++) {

            PointF prevNormalizedPoint = lastNormalizedPoint;
            PointF destinationPoint = normalizedDataCopy.get(i);

            // Hide points in the future if necessary
            if (hideFutureDataPoints && destinationPoint.x > getWidth()) {
                continue;
            }

            PointF nextNormalizedPoint = null;
            if (i < normalizedDataCopy.size() - 1) {
                nextNormalizedPoint = normalizedDataCopy.get(i + 1);
            }

            PointF controlPoint = controlPointForPoints(prevNormalizedPoint, destinationPoint, nextNormalizedPoint);
            // The last point has no following point, so its control point is the point itself and
            // the curve ends flat there.
            if (controlPoint == null) {
                controlPoint = destinationPoint;
            }

            path.cubicTo(lastMirroredPoint.x, lastMirroredPoint.y, controlPoint.x, controlPoint.y, destinationPoint.x, destinationPoint.y);

            PointF mirror = imaginFor(controlPoint, destinationPoint);
            if (mirror == null) {
                mirror = prevNormalizedPoint;
            }

            // Keep the mirrored control point from passing the next point
            if (nextNormalizedPoint != null && mirror.x > nextNormalizedPoint.x) {
                mirror.x = nextNormalizedPoint.x;
            }

            lastMirroredPoint = mirror;
            lastNormalizedPoint = destinationPoint;
        }

        return path;
    }

    /**
     * Computes the control point of the cubic Bezier curve that ends in p1.
     */
    private PointF controlPointForPoints(PointF p0, PointF p1, PointF p2) {
        if (p2 == null) {
            return null;
        }

        PointF des = midPointForPoints(p0, p1);
        PointF mirr = imaginFor(midPointForPoints(p1, p2), p1);

        PointF control = midPointForPoints(des, mirr);

        control.y = clamp(control.y, p0.y, p1.y);

        float delta = p1.y + (p1.y - p2.y);
        control.y = clamp(control.y, p1.y, delta);

        control.x = clamp(control.x, p0.x, p1.x);

        return control;
    }

    private PointF imaginFor(PointF point,PointF forP) {
        if (point == null || forP == null) {
            return null;
        }

        // Reflection through forP, computed as 2·forP − point. For example, (5,50) reflected
        // through (10,50) gives (15,50).
        PointF mirrorDot = new PointF(forP.x + forP.x - point.x, forP.y + forP.y - point.y);
        return mirrorDot ;
   }

    private float clamp(float value, float a, float b) {
        // The bounds may come in either order. The smaller one is the lower bound.
        float start = a < b ? a : b;
        float end = a < b ? b : a;
        return Math.min(Math.max(start, value), end);
    }

    /**
     * Calculate the midpoint between two points, handling null points properly
     */
    private PointF midPointForPoints(PointF point1, PointF point2) {
        // If one is null, just return the other
        if (point2 == null) {
            // The input itself is returned, not a copy, so changing the result changes that point.
            return point1;
        }

        if (point1 == null) {
            return point2;
        }

        return new PointF((point1.x + point2.x) / 2, (point1.y + point2.y) / 2);
    }

    private List<PointF> normalizeData(TrendsGraphViewDataSet dataSet) {
        List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> data = dataSet.data;

        List<PointF> adjustedPoints = new ArrayList<>();

        // Sorts by date ascending. Collections.sort is stable, so points with the same time keep
        // their order.
        Collections.sort(data, (o1, o2) -> {
            long o1time = o1.date.getTime();
            long o2time = o2.date.getTime();
            if (o1time < o2time) {
                return -1;
            } else if (o1time > o2time) {
                return 1;
            }
            return 0;
        });

        Log.d(LOG_TAG, "drawCurvedPath(): " + data.size());

        long start = getGraphStartTime();
        long end = getGraphEndTime();

        int viewWidth = getWidth();

        for (TrendsGraphViewDataSet.TrendsGraphViewDateScorePair dateScorePair : data) {
            // x grows with time across the window. For example, a point 2 days after the start of
            // a 7-day window on a 700 px view lands at about x = 200. Points before the start give
            // a negative x, and points after the end give an x beyond the width.
            float adjustX = (float) viewWidth * (dateScorePair.date.getTime() - start) / (end -
                    start);
            float adjustY = calculateYForScore(dateScorePair.value);

            adjustedPoints.add(new PointF(adjustX, adjustY));
        }

        return adjustedPoints;
    }

    private float calculateYForScore(double value) {
        // This fraction is 0 at the axis minimum and 1 at the maximum. Both branches below invert
        // it, so larger values are drawn higher.
        float adjustY = ((float)value - graphYAxisMin) / (graphYAxisMax - graphYAxisMin);
        if (adjustY < 0) {
            adjustY = 1 - adjustY;
        } else {
            adjustY = 1 - adjustY;
        }

        // Fits the fraction inside the plot height less 8 dp of padding at top and bottom. For
        // example, min 40, max 200, value 120, height 500 and padding 8 give (500 − 16) × 0.5 + 8
        // = 250.
        adjustY = (getGraphHeight() - (getGraphYPaddingVertical() * 2)) * adjustY +
                getGraphYPaddingVertical();
        return adjustY;
    }

    /**
     * Used as the bubble's corner radius and, at two thirds of it, as the triangle's margin from
     * the view edges.
     */
    public int getBubbleRadius() {
        return (int) (4 * mDensity);
    }

    void drawToolTip(Canvas canvas, float centerX, float centerY, double value, int decimalPlaces) {

        // Points in the lower half of the plot get the bubble above them, and the rest get it
        // below, so the bubble stays on the side with more room.
        boolean rotate = centerY > getGraphHeight() / 2;

        // draw the triangle
        float triangleOffset = centerY + 20 * mDensity * (rotate ? -1 : 1);
        int width = (int) (20 * mDensity);
        int height = (int) (10 * mDensity);

        int maxRight = getWidth() - width - getBubbleRadius() * 2 / 3;
        int minLeft = getBubbleRadius() * 2 / 3;
        // Keeps the triangle inside the view. For example, at density 2 the left edge is clamped
        // to [5, width − 45].
        float left = Math.min(maxRight, Math.max(minLeft, centerX - width / 2));

        PointF point1 = new PointF(left,triangleOffset);
        PointF point2 = new PointF(left + width / 2,triangleOffset + (rotate ? height : -height));
        PointF point3 = new PointF(left + width,triangleOffset);

        Path path = new Path();
        path.setFillType(FillType.EVEN_ODD);
        path.moveTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);
        path.lineTo(point3.x, point3.y);
        path.close();
        canvas.drawPath(path,mBubblePaint);

        // draw rounded rect
        int save = canvas.save();

        String scoreStr;

        if (decimalPlaces == 0) {
            scoreStr = String.valueOf(Math.round(value));
        } else {
            // String.format uses the device's default locale, so the decimal separator can differ
            // between devices.
            scoreStr = String.format("%." + String.valueOf(decimalPlaces) + "f", value);
        }

        int labelPadding = (int) (6 * mDensity);
        int labelWidth = (int) mBubbleTextPaint.measureText(scoreStr) + labelPadding * 2;
        int minWidth = (int) (60 * mDensity);
        labelWidth = Math.max(labelWidth, minWidth);
        float labelHeight = 34 * mDensity;

        float minOffsetX = 0;
        float maxOffsetX = getWidth() - labelWidth;
        // Centers the bubble on the point, then shifts it to stay within [0, width − labelWidth].
        float offsetX = centerX - (int) ((float) labelWidth / 2);

        // set min and max offset for positioning label
        if (offsetX < minOffsetX) {
            offsetX = minOffsetX;
        } else if (offsetX + labelWidth > getWidth()) {
            offsetX = maxOffsetX;
        }

        RectF drawRect = new RectF(0, 0, labelWidth, labelHeight);
        // In the lower-half case the rectangle's bottom meets the triangle's base at centerY − 20
        // dp. In the other case its top meets the base at centerY + 20 dp.
        canvas.translate(offsetX, point2.y + (rotate ? -(height + labelHeight) : height));
        canvas.drawRoundRect(drawRect, getBubbleRadius(), getBubbleRadius(), mBubblePaint);
        canvas.translate(0, labelPadding);
        // x = labelWidth / 2 centers the text because mBubbleTextPaint is CENTER-aligned. The
        // baseline sits just below the rectangle's vertical middle, after the padding shift.
        canvas.drawText(scoreStr, labelWidth/2, labelHeight/2f + 2 * mDensity, mBubbleTextPaint);

        canvas.restoreToCount(save);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableHighlighting) {
            // The event is still consumed, so parent views do not receive the gesture.
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                lastTouchPoint = new PointF(event.getX(), event.getY());
                if (lastNormalizedData == null) {
                    // Not drawn yet, so there are no points to match the touch against
                    invalidate();
                    break;
                }
                // The first touch always redraws. Later touches redraw only when the nearest index
                // changes, which avoids a redraw on every move event.
                if (lastTouchHighlightIndex == null) {
                    LogExt.d(BpTrendsGraphView.class, "Nearest data point set, invalidating");
                    lastTouchHighlightIndex = indexOfClosestDataPoint(lastNormalizedData, lastTouchPoint);
                    invalidate();
                } else {
                    int previousTouchHighlightIndex = lastTouchHighlightIndex;
                    lastTouchHighlightIndex = indexOfClosestDataPoint(lastNormalizedData, lastTouchPoint);
                    if (previousTouchHighlightIndex != lastTouchHighlightIndex) {
                        LogExt.d(BpTrendsGraphView.class, "Nearest data point changed, invalidating");
                        invalidate();
                    }
                }
                break;
            default:
                break;
        }

        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
}
