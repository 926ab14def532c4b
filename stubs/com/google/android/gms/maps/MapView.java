/* Stand-in for Google Play services maps (not served here): only the members the app calls. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/** Holds one GoogleMap, hands it over on the main thread, draws its markers and shows the open info window. */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private View infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.drawMarkers(canvas);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    void showInfoWindow(View view) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = view;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    // The life-cycle calls the host forwards; the stand-in has nothing to start or stop.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
