package org.callatra.research.bp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.callatra.research.bp.R;

/**
 * Draws one stacked bar per data set, eight vertical grid lines, x-axis labels under the bars and
 * a two-column colour legend at the bottom. When no bar value is positive, a translucent overlay
 * with a message replaces the bars.
 */
public class BpMultiBarGraphView extends View{
    private static final String LOG_TAG = BpMultiBarGraphView.class.getCanonicalName();

    private List<MultiBarGraphViewDataSet> dataSets;
    private List<LegendHolder> legendList = new ArrayList<>();
    private List<String> xAxisLabels = new ArrayList<>();
    private Paint mLinePaint;
    private TextPaint mLegendTextPaint;
    private float mDensity;
    private TextPaint mNotEnoughDataTextPaint;

    /**
     * Null means the bound is derived: the maximum from the tallest stack, the minimum as 0.
     */
    private Integer minValue;
    private Integer maxValue;

    /**
     * Sets the min value.
     *
     * @param minValue
     *         the new min value
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    /**
     * Sets the max value.
     *
     * @param maxValue
     *         the new max value
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Instantiates a new bp multi bar graph view.
     *
     * @param context
     *         the context
     */
    public BpMultiBarGraphView(Context context) {
        super(context);
        commonInit();
    }

    /**
     * Instantiates a new bp multi bar graph view.
     *
     * @param context
     *         the context
     * @param attrs
     *         the attrs
     */
    public BpMultiBarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    /**
     * Instantiates a new bp multi bar graph view.
     *
     * @param context
     *         the context
     * @param attrs
     *         the attrs
     * @param defStyleAttr
     *         the def style attr
     */
    public BpMultiBarGraphView(Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    /**
     * Instantiates a new bp multi bar graph view.
     *
     * @param context
     *         the context
     * @param attrs
     *         the attrs
     * @param defStyleAttr
     *         the def style attr
     * @param defStyleRes
     *         the def style res
     */
    @TargetApi(21)
    public BpMultiBarGraphView(Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    /**
     * Sets the x axis labels.
     *
     * @param labels
     *         the new x axis labels
     */
    public void setXAxisLabels(List<String> labels) {
        // Label i is drawn under bar i, so the labels follow data set order.
        this.xAxisLabels = labels;
    }

    /**
     * Each LegendHolder becomes one entry, two per 90dp row at the bottom of the view.
     */
    public void setLegendList(List<LegendHolder> legendList) {
        this.legendList = legendList;
    }

    /**
     * A POJO to hold legend label and color.
     */
    public static class LegendHolder {
        public String label;
        public int color;

        /**
         * Instantiates a new legend holder.
         *
         * @param label
         *         the label
         * @param color
         *         the color
         */
        public LegendHolder(String label, int color){
            this.label = label;
            this.color = color;
        }
    }

    protected void commonInit(){
        // Render this view in software
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        // Sizes are in dp, multiplied by the screen density.
        mLinePaint.setStrokeWidth(mDensity * 3);

        mLegendTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        float scale = getResources().getDisplayMetrics().density;
        mLegendTextPaint.setTextSize(13 * scale);
        int textColor = ResourcesCompat.getColor(getResources(), R.color.coolGrey2, null);
        mLegendTextPaint.setColor(textColor);
        mLegendTextPaint.setTextAlign(Paint.Align.CENTER);
        mLegendTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_regular));

        mNotEnoughDataTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mNotEnoughDataTextPaint.setTextSize(15 * scale);
        mNotEnoughDataTextPaint.setColor(ResourcesCompat
                .getColor(getResources(), R.color.gunmetal, null));
        mNotEnoughDataTextPaint.setTextAlign(Paint.Align.CENTER);
        mNotEnoughDataTextPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_bold));
    }

    /**
     * Checks for enough data to graph.
     *
     * @return true, if successful
     */
    public boolean hasEnoughDataToGraph() {
        // Data counts only if some bar value is above zero. Sets holding only zeros or negatives
        // show the overlay instead.
        if(dataSets == null || dataSets.isEmpty()){
            return false;
        }

        for(MultiBarGraphViewDataSet dataSet: dataSets){
            for(MultiBarGraphViewDataSet.BarDataSet dataElement: dataSet.data){
                if(dataElement.value > 0){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clear data.
     */
    public void clearData() {
        // Keeps the same list, so later addDataSet calls append to it.
        if(dataSets != null) {
            dataSets.clear();
        }
    }

    /**
     * Adds the data set.
     *
     * @param dataSet
     *         the data set
     */
    public void addDataSet(MultiBarGraphViewDataSet dataSet) {
        if(dataSets == null) {
            dataSets = new ArrayList<>();
        }
        dataSets.add(dataSet);
    }

    /**
     * Adds the multiple data sets.
     *
     * @param newDataSetList
     *         the new data set list
     */
    public void addDataSetList(List<MultiBarGraphViewDataSet> newDataSetList) {
        if(dataSets == null) {
            dataSets = new ArrayList<>();
        }
        dataSets.addAll(newDataSetList);
    }

    /* (non-Javadoc)
     * @see android.view.View#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        // Grid, legend and labels go first so the bars paint over the grid lines. The overlay
        // likewise covers the grid inside the graph area.
        super.draw(canvas);

        // Draw the additional components first
        drawVerticalLines(canvas);
        drawLegends(canvas);
        drawLabels(canvas);

        if(hasEnoughDataToGraph()) {
            drawBars(canvas);
        } else {
            drawNotEnoughDataOverlay(canvas);
        }
    }

    private void drawNotEnoughDataOverlay(Canvas canvas) {
        // draw rect
        Paint paint = new Paint();
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.whiteTwo40, null));
        // Covers only the graph area, leaving the label and legend bands below it uncovered.
        canvas.drawRect(0 /*left*/, 0 /*top*/,getWidth()/*right*/,
                getGraphHeight()/*bottom*/,
                paint);

        //draw text at center
        String noDataMessage = getResources().getString(R.string.bp_bar_graph_no_data_message).toUpperCase();
        // The text is laid out to the full canvas width and drawn from half the width with a
        // centre-aligned paint. Vertically, the block's middle sits at the middle of the graph
        // area. Example: a 400px graph with a 40px text block starts the text at 180px.
        StaticLayout legendStaticLayout = new StaticLayout(noDataMessage,
                mNotEnoughDataTextPaint,
                canvas.getWidth(),
                Layout.Alignment.ALIGN_NORMAL,
                1f, 0f, false);
        // Draw text
        canvas.save();
        // Positions the text at the center of the graph
        canvas.translate(getWidth()/2, getGraphHeight()/2 - legendStaticLayout.getHeight()/2);

        legendStaticLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Height left for bars: the full height, minus the 12dp label band when labels exist and minus
     * the legend band when legends exist.
     */
    private float getGraphHeight(){
        float graphHeight = getHeight();

        if(xAxisLabels != null && !xAxisLabels.isEmpty()){
            graphHeight = graphHeight - getXAxisLabelHeight();
        }

        if(legendList != null && !legendList.isEmpty()){
            graphHeight = graphHeight - getLegendHeight();
        }

        return graphHeight;
    }

    /**
     * Returns total height of the Legends, with two legends per row.
     *
     * @return legend height
     */
    private float getLegendHeight() {
        if(legendList != null && !legendList.isEmpty()){
            // Integer division rounds the row count up. Example: 3 legends give (3 + 1) / 2 = 2
            // rows, 180dp.
            return 90 * mDensity * ((legendList.size() + 1) / 2);
        } else {
            return 0;
        }
    }

    /**
     * Stacks each data set's values bottom up, with every stack's base at the bottom of the graph
     * area.
     */
    private void drawBars(Canvas canvas){
        Log.d(LOG_TAG, "drawBars on Canvas: " + getWidth() + ", " + getHeight());
        int barWidth = getBarWidth(); // width of individual bar
        int graphHeight = (int) getGraphHeight();
        double yMax = findYMax();
        double yMin = findYMin();

        for(int dataSetIndex = 0; dataSetIndex < dataSets.size(); dataSetIndex++){
            MultiBarGraphViewDataSet dataSet = dataSets.get(dataSetIndex);
            int startXCoordinate = getStartX(dataSetIndex);
            int endXCoordinate = startXCoordinate + (barWidth);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // int y-coordinate of the top of the stack. Canvas start in the top left corner
            int dataSetUpperYCoordinate = graphHeight;
            for(MultiBarGraphViewDataSet.BarDataSet barDataSet: dataSet.data){
                // Paint is reusable
                paint.setColor(barDataSet.colorId);

                // height of the bar corrected for canvas's coordinate system
                double valueDiff = barDataSet.value - yMin;
                // Scaled to the y range. Example: yMin 0, yMax 10, value 4 and a 300px graph give
                // 120px.
                int barHeight =  Math.round((float)valueDiff / (float)(yMax - yMin) * graphHeight);

                int bottomYCoordinate = dataSetUpperYCoordinate;
                // A negative height is drawn as an empty bar rather than one reaching downwards.
                int topYCoordinate = dataSetUpperYCoordinate - Math.max(0, barHeight);
                // the rect to draw through canvas draw function
                // canvas' origin is in top left corner
                Rect rectToDraw = new Rect(startXCoordinate,
                        bottomYCoordinate,
                        endXCoordinate,
                        topYCoordinate);
                Log.d(LOG_TAG, "Drawing rect: " +  rectToDraw.toString());
                canvas.drawRect(rectToDraw, paint);

                dataSetUpperYCoordinate -= barHeight;
            }
        }
    }

    private void drawVerticalLines(Canvas canvas){
        Paint paint = new Paint();
        int lineColor = ResourcesCompat.getColor(getResources(), R.color.progressGrey, null);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * mDensity);
        int width = getWidth();
        // Truncated, so the last of the eight lines can fall a few pixels left of the right edge.
        // Example: width 1000 gives increment 142 and a last line at 994.
        int increment = (int) ((float)width / 7);
        float endYCoordinate = getGraphHeight();
        Log.d(LOG_TAG, "Width: " + width + ", increment: " + increment);

        for(int tempX = 0; tempX <= 7; tempX++){
            float startXCoordinate = (tempX * increment);
            canvas.drawLine(startXCoordinate, 0, startXCoordinate, endYCoordinate, paint);
        }
    }

    /**
     * Splits the width into 3n + 2 bar widths for n data sets: one per bar, two of spacing before
     * each bar and two after the last. Example: two data sets on 800px give 100px bars.
     */
    private int getBarWidth(){
        return getWidth()
                / ((dataSets.size() + 1) * 2                      /* two widths per data set plus one extra pair for empty space */
                + dataSets.size());                               /* allot one bar width for separation */
    }

    /**
     * An explicit maximum wins. Otherwise the tallest stack total is used, or 0 when there are no
     * values.
     */
    private double findYMax(){
        if(maxValue != null) {
            return maxValue;
        }

        double yMax = 0;
        for(MultiBarGraphViewDataSet dataSet: dataSets) {
            double stackTotal = 0;
            for (MultiBarGraphViewDataSet.BarDataSet barValue : dataSet.data) {
                stackTotal += barValue.value;
            }
            if (stackTotal > yMax) {
                yMax = stackTotal;
            }
        }

        return yMax;
    }

    private double findYMin(){
        if(minValue != null) {
            return minValue;
        }

        return 0;
    }

    private float getXAxisLabelHeight() {
        return mDensity * 12;
    }

    private void drawLegends(Canvas canvas){
        // Legends are skipped entirely until a data set has been added, even when a legend list is
        // set.
        if(dataSets == null) {
            return;
        }
        int canvasHeight = getHeight();
        int legendNumber = legendList.size();
        for(int index = 0; index < legendNumber; index++){
            LegendHolder legendHolder = legendList.get(index);
            String text = legendHolder.label;

            // must copy mLegendTextPaint and set align to LEFT to layout the text accurately
            // OR use setAlignment of the StaticLayout instead
            TextPaint legendTextPaint = new TextPaint(mLegendTextPaint);
            legendTextPaint.setTextAlign(Paint.Align.LEFT);
            float scale = getResources().getDisplayMetrics().density;
            legendTextPaint.setTextSize(15 * scale);
            // Even indexes go in the left column from 8dp, odd ones in the right column from half
            // the width.
            int row = index/2; //0 - 0, 1 - 0, 2 - 1, 3 - 1

            // MUST leave the extra space (see below) for layout to draw text accurately.
            // Otherwise, only some of the last words/glyphs are cut of
            int extraSpace = (int) (12 * mDensity);
            int legendTextWidth = (int) legendTextPaint.measureText(text);
            // Padding on both sides keeps StaticLayout from wrapping or clipping the last glyphs,
            // which can happen when the width equals the measured text.
            legendTextWidth += extraSpace + extraSpace; // offset buffer between each element in the legend

            Paint.FontMetrics textRect = legendTextPaint.getFontMetrics();
            float textHeight = textRect.bottom - textRect.top + textRect.leading;

            // place holder for the cuff percent
            float cuffPercentRadius = 12 * mDensity;

            // vertical spacing between rows
            float yOffset = 35 * mDensity;

            // using the row we change the yStart to represent the height of each row
            // row + 1 to offset so row 0 starts one offset down from top
            float rowHeightOffset = (row * textHeight) + (yOffset * (row + 1));

            // calculate the start y position
            float rowStartY = ((canvasHeight - getLegendHeight() + textHeight) + cuffPercentRadius + rowHeightOffset);

            // calculate the start x position, even or odd index since TWO legend per row
            // even - draw from left, odd - draw from middle
            float startXCoordinate = index % 2 == 0 ? 8 * mDensity : getWidth()/2;

            Log.d(LOG_TAG,"Text height: " + textHeight);

            //to draw the small circle
            Paint circlePaint = new Paint();
            circlePaint.setColor(legendHolder.color);
            circlePaint.setStyle(Paint.Style.FILL);

            canvas.drawCircle(
                    /*x*/ startXCoordinate + cuffPercentRadius,
                    /*y*/ rowStartY,
                    /*radius*/ cuffPercentRadius,
                    circlePaint);
            // Must put the StaticLayout drawing and Paint setup inside the onDraw method
            // otherwise, the paint properties are only use once before it changes and only
            // the first text is visible.
            StaticLayout legendStaticLayout = new StaticLayout(text,
                    legendTextPaint,
                    legendTextWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    1f, 0f, true/*hyphen break*/);

            // Rows start at the top of the legend band, each one a text height plus 35dp below the
            // previous, and the first is already one 35dp offset down. The swatch circle is
            // centred at rowStartY, and subtracting half the layout height centres the text on it.
            float textStartY = canvasHeight - getLegendHeight() + textHeight + rowHeightOffset + cuffPercentRadius - (legendStaticLayout.getHeight() / 2);

            // Draw text
            int canvasSaved = canvas.save();

            // offset your left drawable space and then add the extra space
            startXCoordinate = startXCoordinate + (cuffPercentRadius * 2) + extraSpace;

            // text is vertically centered on the circle
            float startYCoordinate = textStartY;

            // The text starts after the circle's diameter plus the extra space.
            canvas.translate(startXCoordinate, startYCoordinate);
            legendStaticLayout.draw(canvas);
            canvas.restoreToCount(canvasSaved);

        }
    }

    /**
     * Bar n starts at 3n + 2 bar widths, so n=0 starts at 2 and n=1 at 5, leaving two widths
     * between bars.
     */
    private int getStartX(int index){
        int offset = 1;
        int startXCoordinatePosition = (index * 2 /*pair index since there are two elements on the graph view at a time*/
                + offset * 2 /*shift over one element*/
                + index /*offset shift one bar width over*/);
        return startXCoordinatePosition * (getBarWidth());
    }

    private void drawLabels(Canvas canvas){
        if(dataSets == null) {
            return;
        }
        int canvasHeight = getHeight();
        int barWidth = getBarWidth();

        for(int index = 0; index < xAxisLabels.size(); index++){
            String xAxisLabel = xAxisLabels.get(index);
            int xAxisLabelTextWidth = (int) mLegendTextPaint.measureText(xAxisLabel);

            Paint.FontMetrics textRect = mLegendTextPaint.getFontMetrics();
            float xAxisLabelTextHeight = textRect.bottom - textRect.top + textRect.leading;

            Log.d(LOG_TAG, "Text with, height: " + xAxisLabelTextWidth + ", " + xAxisLabelTextHeight);

            // Must put the StaticLayout drawing and Paint setup inside the onDraw method
            // otherwise, the paint properties are only use once before it changes and only
            // the first text is visible.
            StaticLayout legendStaticLayout = new StaticLayout(xAxisLabel,
                    mLegendTextPaint,
                    xAxisLabelTextWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    1f, 0f, true/*hyphen break*/);
            // Anchored at the middle of the bar with the same index, using the bars' own spacing.
            int xStartCoordinate = getStartX(index) + (int)(barWidth / 2/*to center this view at point x*/);

            //place the underlying text beneath the legend labels
            float yStartCoordinate = (canvasHeight - getLegendHeight()
                    + xAxisLabelTextHeight);

            // Draw text
            int canvasSaved = canvas.save();
            // Drawn one text height below the top of the legend band.
            canvas.translate(xStartCoordinate, yStartCoordinate);
            legendStaticLayout.draw(canvas);
            canvas.restoreToCount(canvasSaved);
        }
    }
}
