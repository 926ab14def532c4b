/* Stand-in for MPAndroidChart (not served here): only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> mDataSets;
    private float mBarWidth = 0.85f;
    private boolean mDrawValues = true;

    public BarData(BarDataSet... dataSets) {
        mDataSets = Arrays.asList(dataSets);
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /**
     * MPAndroidChart passes this to each data set; this stub only stores it.
     */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public BarDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }
}
