/*
 * Holds one labeled group of bars, where each bar has a nullable Double value, a color id and its
 * own label.
 */
package org.callatra.research.bp.view;

import java.util.ArrayList;
import java.util.List;

public class MultiBarGraphViewDataSet {
    public List<BarDataSet> data;
    public String label;

    public MultiBarGraphViewDataSet() {
        data = new ArrayList<>();
    }

    /**
     * The given list is stored as the live list. Later addDataSet calls append to the caller's
     * list.
     */
    public MultiBarGraphViewDataSet(String label, List<BarDataSet> data) {
        this.label = label;
        this.data = data;
    }

    public void addDataSet(BarDataSet barDataSet) {
        data.add(barDataSet);
    }

    public static class BarDataSet {
        public Double value;
        public int colorId;
        public String label;

        public BarDataSet(Double value, int colorId, String label) {
            this.value = value;
            this.colorId = colorId;
            this.label = label;
        }
    }
}
