/* Stand-in for Google Play services maps (not served here): only the members the app calls. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
