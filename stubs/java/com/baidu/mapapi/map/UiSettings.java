// Stand-in for the Baidu map SDK's UiSettings, which no registry serves: the stand-in map has no
// gestures, so the setting is accepted and changes nothing.
package com.baidu.mapapi.map;

public class UiSettings {

    UiSettings() {
    }

    /**
     * In the Baidu SDK this call turns the map's overlooking gesture on or off.
     */
    public void setOverlookingGesturesEnabled(boolean enabled) {
    }
}
