// Stand-in for the Baidu map SDK's MapPoi, which no registry serves: the callers only receive it
// in OnMapClickListener.onMapPoiClick and read nothing from it.
package com.baidu.mapapi.map;

public class MapPoi {
}
