/* Stand-in for MPAndroidChart (not served here): only the members the app calls. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    private LegendEntry[] mEntries = new LegendEntry[0];

    public enum LegendForm { DEFAULT }

    public void setCustom(LegendEntry[] entries) {
        mEntries = entries;
    }

    public LegendEntry[] getEntries() {
        return mEntries;
    }
}
