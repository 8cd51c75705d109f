// Stand-in for AMap's com.amap.api.maps.model.Polyline: a line kept in its map's list, with a real nearest-point search.
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> owner;

    /** Made by AMap.addPolyline; owner is the map's polyline list. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    /** The stand-in MapView draws lines in the order they were added. */
    public void setZIndex(float zIndex) {
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getColor() {
        return options.color;
    }

    public float getWidth() {
        return options.width;
    }

    /** The point of the line nearest to p: projection onto each segment, in a local plane scaled by cos(latitude). */
    public LatLng getNearestLatLng(LatLng p) {
        List<LatLng> pts = options.points;
        if (pts.isEmpty()) {
            return null;
        }
        double k = Math.cos(Math.toRadians(p.latitude));
        LatLng best = pts.get(0);
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i + 1 < pts.size() || i == 0; i++) {
            LatLng a = pts.get(i), b = pts.get(Math.min(i + 1, pts.size() - 1));
            double ax = a.longitude * k, ay = a.latitude, dx = b.longitude * k - ax, dy = b.latitude - ay;
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.longitude * k - ax) * dx + (p.latitude - ay) * dy) / len));
            double x = ax + t * dx, y = ay + t * dy;
            double d = (x - p.longitude * k) * (x - p.longitude * k) + (y - p.latitude) * (y - p.latitude);
            if (d < bestD) {
                bestD = d;
                best = new LatLng(y, x / k);
            }
        }
        return best;
    }
}
