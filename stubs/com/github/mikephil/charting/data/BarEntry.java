/* Stand-in for MPAndroidChart (not served here): only the members the app calls. */
package com.github.mikephil.charting.data;

/** A stacked bar at x: one value a stack. */
public class BarEntry {
    private final float x;
    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        this.x = x;
        this.yVals = vals;
    }

    public float getX() {
        return x;
    }

    public float[] getYVals() {
        return yVals;
    }
}
