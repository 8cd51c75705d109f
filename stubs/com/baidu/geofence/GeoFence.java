// Stand-in for the Baidu Geofence SDK's GeoFence: a polygon fence holding its points.
package com.baidu.geofence;

import com.baidu.geofence.model.DPoint;

import java.util.ArrayList;
import java.util.List;

public class GeoFence {
    private final List<DPoint> points;

    GeoFence(String customId, List<DPoint> points) {
        this.points = new ArrayList<>(points);
    }

    public List<DPoint> getPoints() { return points; }
}
