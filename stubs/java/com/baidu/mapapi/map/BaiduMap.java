// Stand-in for the Baidu map SDK's BaiduMap, which no registry serves: it draws nothing, but it
// keeps the overlays added to it (until remove() or clear()), the listeners set on it, the last
// map status and the last location data, so the code around it behaves as with a real map.
package com.baidu.mapapi.map;

import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnBaseIndoorMapListener {
        void onBaseIndoorMapMode(boolean inIndoor, MapBaseIndoorMapInfo info);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final UiSettings uiSettings = new UiSettings();
    private MapStatus mapStatus = new MapStatus.Builder().build();
    private MyLocationData myLocationData;

    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnBaseIndoorMapListener onBaseIndoorMapListener;
    private OnPolylineClickListener onPolylineClickListener;

    BaiduMap() {
    }

    /** Builds the overlay the options describe and keeps it until it is removed or the map cleared. */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        overlay.map = null;
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
    }

    /** The overlays currently on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }

    // No info window is ever shown by the stand-in.
    public void hideInfoWindow() {
    }

    // Layers the stand-in does not draw: the calls are accepted and change nothing.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setIndoorEnable(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void switchBaseIndoorMapFloor(String floor, String buildingId) {
    }

    public void setMyLocationData(MyLocationData data) {
        this.myLocationData = data;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        // Moves the map at once, unlike the Baidu SDK, which animates the change over time.
        setMapStatus(update);
    }

    public void setMapStatus(MapStatusUpdate update) {
        this.mapStatus = update.applyTo(mapStatus);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.onMapLongClickListener = listener;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return onMapLongClickListener;
    }

    public void setOnBaseIndoorMapListener(OnBaseIndoorMapListener listener) {
        this.onBaseIndoorMapListener = listener;
    }

    public OnBaseIndoorMapListener getOnBaseIndoorMapListener() {
        return onBaseIndoorMapListener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        this.onPolylineClickListener = listener;
    }
}
