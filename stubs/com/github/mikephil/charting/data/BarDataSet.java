/* Stand-in for MPAndroidChart (not served here): only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    protected List<Integer> mColors = new ArrayList<>();
    private final List<BarEntry> mEntries;
    private final String mLabel;
    private boolean mDrawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        mEntries = entries;
        mLabel = label;
        mColors.add(0xFF8CEAFF);
    }

    public void setColors(int... colors) {
        mColors = new ArrayList<>();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    /** The colour of stack value index. */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public List<BarEntry> getValues() {
        return mEntries;
    }
}
