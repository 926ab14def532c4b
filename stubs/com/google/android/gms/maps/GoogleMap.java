/* Stand-in for Google Play services maps (not served here): only the members the app calls. */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private float maxZoom = 21f;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private Marker shownMarker;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, mapView, options);
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.position.target, Math.min(update.position.zoom, maxZoom));
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    /** Asks the adapter for the window, else its contents, and shows that view in the MapView. */
    public void showInfoWindow(final Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no adapter, or null from both calls, nothing is shown here, where the Maps SDK
        // shows its default window for a titled marker.
        shownMarker = view == null ? null : marker;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
        }
        // Unlike the Maps SDK, which draws the view once as a still image, this stub adds the live
        // view, centred, and takes clicks on it.
        mapView.showInfoWindow(view);
    }

    void drawMarkers(Canvas canvas) {
        for (Marker marker : markers) {
            marker.draw(canvas, mapView.getWidth(), mapView.getHeight());
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return shownMarker == marker;
    }
}
