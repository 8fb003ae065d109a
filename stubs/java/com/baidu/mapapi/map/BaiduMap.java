/* Stand-in for the Baidu Map SDK: the map controller of a MapView. It keeps markers, the info
 * window and the map status, and reports status changes to its listener; nothing is drawn. */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.baidu.mapapi.LocalPlaces;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private MapStatus mapStatus;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMapTouchListener touchListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindow infoWindow;
    private MyLocationConfiguration locationConfiguration;
    private boolean myLocationEnabled;

    BaiduMap(MapView mapView, MapStatus initialStatus) {
        this.mapView = mapView;
        // Without a given status the map opens on the device's default location.
        double[] device = LocalPlaces.deviceLocation();
        MapStatus defaults = new MapStatus(new LatLng(device[0], device[1]), 12.0f);
        this.mapStatus = initialStatus == null ? defaults
                : new MapStatusUpdate(initialStatus.target, initialStatus.zoom).applyTo(defaults);
    }

    public void setMapStatus(MapStatusUpdate update) {
        changeStatus(update);
    }

    /**
     * Same as setMapStatus: there is no animation to wait for.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        changeStatus(update);
    }

    /**
     * Applies the update at once and reports start, change and finish to the listener from the main
     * looper, as a finished gesture or animation would.
     */
    private void changeStatus(MapStatusUpdate update) {
        mapStatus = update.applyTo(mapStatus);
        final MapStatus status = mapStatus;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnMapStatusChangeListener listener = statusChangeListener;
                if (listener != null) {
                    listener.onMapStatusChangeStart(status);
                    listener.onMapStatusChange(status);
                    listener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    public Overlay addOverlay(MarkerOptions options) {
        Marker marker = new Marker(options);
        marker.map = this;
        overlays.add(marker);
        return marker;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /**
     * Removes every overlay and the info window.
     */
    public void clear() {
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.map = null;
        }
        overlays.clear();
        hideInfoWindow();
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        this.locationConfiguration = configuration;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        this.touchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /**
     * The window's view is added on top of the map view, so its text is on screen.
     */
    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        if (window.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.view.getParent()).removeView(window.view);
        }
        mapView.addView(window.view);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    void dispatchTouch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }
}
