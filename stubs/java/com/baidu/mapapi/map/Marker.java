// Stand-in for the Baidu map SDK's Marker, which no registry serves: an icon at a position.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final boolean flat;

    Marker(LatLng position, BitmapDescriptor icon, boolean flat) {
        this.position = position;
        this.icon = icon;
        this.flat = flat;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
