// Stand-in for the Baidu map SDK's MapBaseIndoorMapInfo, which no registry serves: the building
// id, its floors and the floor shown, as handed to OnBaseIndoorMapListener.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class MapBaseIndoorMapInfo {
    private final String id;
    private final String curFloor;
    private final List<String> floors;

    public MapBaseIndoorMapInfo(String id, String curFloor, List<String> floors) {
        this.id = id;
        this.curFloor = curFloor;
        this.floors = new ArrayList<String>(floors);
    }

    public String getID() {
        return id;
    }

    /** A fresh copy each call, since callers reorder the list they get. */
    public List<String> getFloors() {
        return new ArrayList<String>(floors);
    }

    public String getCurFloor() {
        return curFloor;
    }
}
