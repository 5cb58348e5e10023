// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (play-services-maps): keeps the camera,
// map type, markers and circles, and answers projections for its view, but draws no tiles.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition cameraPosition;
    private int mapType;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(View view, GoogleMapOptions options) {
        this.view = view;
        CameraPosition camera = options != null ? options.getCamera() : null;
        this.cameraPosition = camera != null ? camera : new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
        this.mapType = options != null ? options.getMapType() : MAP_TYPE_NORMAL;
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    /** Moves the camera at once; the idle listener hears of it once the move is done. */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition);
        // The idle callback always runs on the main looper, but nothing here checks the calling
        // thread, unlike Play services, which throws when a GoogleMap is used off the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }
}
