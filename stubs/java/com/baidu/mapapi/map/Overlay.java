// Stand-in for the Baidu map SDK's Overlay, which no registry serves: something added to a
// BaiduMap, which stays on it until remove() or BaiduMap.clear().
package com.baidu.mapapi.map;

public abstract class Overlay {
    // The map holding this overlay, or null once it has been removed.
    BaiduMap map;

    Overlay() {
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
        }
    }
}
