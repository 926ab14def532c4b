/* Stand-in for MPAndroidChart (not served here): only the members the app calls. */
package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Labels by index: value i shows the i-th label, or "" outside the list. */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final List<String> mValues;

    public IndexAxisValueFormatter(Collection<String> values) {
        mValues = new ArrayList<>(values);
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < mValues.size() ? mValues.get(index) : "";
    }
}
