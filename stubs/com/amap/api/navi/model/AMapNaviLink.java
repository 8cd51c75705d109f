// Stand-in for AMap's com.amap.api.navi.model.AMapNaviLink (a straight piece of a step; road class 0 = 高速公路, 1 = 国道, 2 = 省道, 3 = 县道).
package com.amap.api.navi.model;

import java.util.Arrays;
import java.util.List;

public class AMapNaviLink {
    private final List<NaviLatLng> coords;
    private final int roadClass;

    AMapNaviLink(NaviLatLng from, NaviLatLng to, int roadClass) {
        this.coords = Arrays.asList(from, to);
        this.roadClass = roadClass;
    }

    public List<NaviLatLng> getCoords() {
        return coords;
    }

    public int getRoadClass() {
        return roadClass;
    }
}
