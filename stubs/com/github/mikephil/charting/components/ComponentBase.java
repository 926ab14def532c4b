/* Stand-in for MPAndroidChart (not served here): only the members the app calls. */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
