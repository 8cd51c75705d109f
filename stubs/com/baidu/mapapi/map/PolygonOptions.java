// Stand-in for the Baidu Map SDK's PolygonOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions extends OverlayOptions {
    private List<LatLng> points = new ArrayList<>();

    public PolygonOptions points(List<LatLng> points) { this.points = new ArrayList<>(points); return this; }
    public PolygonOptions stroke(Stroke stroke) { return this; }
    public PolygonOptions fillColor(int color) { return this; }

    @Override
    Overlay create() {
        // Unlike the SDK, fewer than three points are accepted.
        return new Polygon(points);
    }
}
