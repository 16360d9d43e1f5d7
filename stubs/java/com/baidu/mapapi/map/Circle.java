// Stand-in for the Baidu map SDK's Circle, which no registry serves: a circle of a radius in
// metres around a centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Circle extends Overlay {
    private final LatLng center;
    private final int radius;
    private final int fillColor;
    private final Stroke stroke;
    private final int zIndex;

    Circle(LatLng center, int radius, int fillColor, Stroke stroke, int zIndex) {
        this.center = center;
        this.radius = radius;
        this.fillColor = fillColor;
        this.stroke = stroke;
        this.zIndex = zIndex;
    }
}
