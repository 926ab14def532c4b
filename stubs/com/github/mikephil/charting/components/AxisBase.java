/* Stand-in for MPAndroidChart (not served here): only the members the app calls. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Unlike MPAndroidChart, these settings are only stored; nothing draws an axis from them.
 */
public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mAxisValueFormatter;
    protected boolean mDrawGridLines = true;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled;
    protected int mLabelCount = 6;

    public void setValueFormatter(ValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }
}
