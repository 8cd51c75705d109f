// Stand-in for AMap's com.amap.api.maps.model.Polygon: a polygon on the map, with a real point-in-polygon test.
package com.amap.api.maps.model;

import java.util.List;

public class Polygon {
    private final PolygonOptions options;

    /** Made by AMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    /** Ray casting (even-odd rule) in lat/lon. */
    public boolean contains(LatLng p) {
        List<LatLng> pts = options.points;
        boolean in = false;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            LatLng a = pts.get(i), b = pts.get(j);
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                    && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude)
                    / (b.latitude - a.latitude) + a.longitude) {
                in = !in;
            }
        }
        return in;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public boolean isVisible() {
        return options.visible;
    }
}
