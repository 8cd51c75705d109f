// Stand-in for the Baidu Map SDK's PolylineOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    /**
     * Discards the points; the SDK requires at least two.
     */
    public PolylineOptions points(List<LatLng> points) { return this; }
    public PolylineOptions width(int width) { return this; }
    public PolylineOptions color(int color) { return this; }

    @Override
    Overlay create() {
        return new Polyline();
    }
}
