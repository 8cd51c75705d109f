// Stand-in for AMap's com.amap.api.fence.GeoFence (a polygon fence).
package com.amap.api.fence;

import com.amap.api.location.DPoint;

import java.util.ArrayList;
import java.util.List;

public class GeoFence {
    public static final int ADDGEOFENCE_SUCCESS = 0;
    public static final int ERROR_CODE_INVALID_PARAMETER = 1;

    private final List<List<DPoint>> pointList = new ArrayList<>();

    /**
     * customId is dropped here; AMap's GeoFence keeps it.
     */
    GeoFence(String customId, List<DPoint> points) {
        pointList.add(new ArrayList<>(points));
    }

    public List<List<DPoint>> getPointList() {
        return pointList;
    }
}
