/* Stand-in for Google Play services maps (not served here): only the members the app calls. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }
}
