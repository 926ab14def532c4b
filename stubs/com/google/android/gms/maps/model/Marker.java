/* Stand-in for Google Play services maps (not served here): only the members the app calls. */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final View mapView;
    private final LatLng position;
    private final float anchorU;
    private final float anchorV;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(GoogleMap map, View mapView, MarkerOptions options) {
        this.map = map;
        this.mapView = mapView;
        this.position = options.position;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        mapView.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    /** Stand-in only: draws the icon, when shown, on a plain longitude/latitude grid of that size. */
    public void draw(Canvas canvas, int width, int height) {
        // A marker with no icon draws nothing here, where the Maps SDK would draw its default pin.
        if (!visible || icon == null || icon.bitmap == null || position == null) return;
        // The camera's target and zoom play no part here.
        float x = (float) ((position.longitude + 180) / 360 * width) - icon.bitmap.getWidth() * anchorU;
        float y = (float) ((90 - position.latitude) / 180 * height) - icon.bitmap.getHeight() * anchorV;
        canvas.drawBitmap(icon.bitmap, x, y, null);
    }
}
