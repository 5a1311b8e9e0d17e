/*
 * Describes one series for a trends graph: a label, a color resource id and date/value points.
 * decimalPlaces starts at 0, and the optional baselineValue stays null unless it is passed or set.
 */
package org.callatra.research.bp.view;

import android.support.annotation.ColorRes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrendsGraphViewDataSet {
    public List<TrendsGraphViewDateScorePair> data;
    public String label;
    public int colorId;
    public int decimalPlaces = 0;
    // Optional - null by default.
    private Integer baselineValue;

    /**
     * Only data is initialized here. label stays null and colorId stays 0 until assigned.
     */
    public TrendsGraphViewDataSet() {
        data = new ArrayList<>();
    }

    /**
     * This overload leaves baselineValue null, the same as calling setBaselineValue(null).
     */
    public TrendsGraphViewDataSet(String label, @ColorRes int colorId, List<TrendsGraphViewDateScorePair> data) {
        this.label = label;
        this.colorId = colorId;
        this.data = data;
    }

    public TrendsGraphViewDataSet(String label, @ColorRes int colorId, List<TrendsGraphViewDateScorePair> data,
            Integer baselineValue) {
        this.label = label;
        this.colorId = colorId;
        this.data = data;
        this.baselineValue = baselineValue;
    }

    public Integer getBaselineValue() {
        return baselineValue;
    }

    public void setBaselineValue(Integer baselineValue) {
        this.baselineValue = baselineValue;
    }

    /**
     * A single point in the series. Its value is a boxed Double, so it may be null.
     */
    public static class TrendsGraphViewDateScorePair {
        public Date date;
        public Double value;

        public TrendsGraphViewDateScorePair(Date date, Double value) {
            this.date = date;
            this.value = value;
        }
    }
}
