// Stand-in for the Google Maps renderer's GoogleMap (Play services is absent here): it draws
// nothing, but keeps and logs what it is asked to draw and where the camera goes. The getters
// give what is drawn now (clear empties them) and the camera.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final String TAG = "GoogleMap";

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    /**
     * The app passes none, so there is nothing to call back.
     */
    public interface CancelableCallback {
    }

    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        Log.d(TAG, "addPolyline " + options.getPoints() + " color " + Integer.toHexString(options.getColor()));
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        Log.d(TAG, "addMarker " + options.getPosition() + " title " + options.getTitle());
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
        Log.d(TAG, "addCircle " + options.getCenter() + " radius " + options.getRadius());
    }

    public void clear() {
        polylines.clear();
        markers.clear();
        circles.clear();
        Log.d(TAG, "clear");
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        apply(update);
    }

    /**
     * A bounds update centres the camera on the bounds and keeps the zoom (there is no map to fit
     * them in).
     */
    private void apply(CameraUpdate update) {
        LatLng target = cameraPosition.target;
        float zoom = cameraPosition.zoom;
        if (update.bounds != null) {
            target = update.bounds.getCenter();
        }
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        cameraPosition = CameraPosition.fromLatLngZoom(target, zoom);
        Log.d(TAG, "camera " + cameraPosition + (update.bounds != null ? " bounds " + update.bounds : ""));
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        Log.d(TAG, "setMyLocationEnabled " + enabled);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<CircleOptions> getCircles() {
        return circles;
    }
}
