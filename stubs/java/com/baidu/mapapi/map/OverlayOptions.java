// Stand-in for the Baidu map SDK's OverlayOptions, which no registry serves: the description of
// an overlay, turned into that overlay by BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    OverlayOptions() {
    }

    abstract Overlay createOverlay();
}
