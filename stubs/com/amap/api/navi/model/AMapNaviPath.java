// Stand-in for AMap's com.amap.api.navi.model.AMapNaviPath: straight legs through the given points, real lengths, time at a fixed speed.
package com.amap.api.navi.model;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNaviPath {
    /** Fixed travel speed of the stand-in: 60 km/h. */
    private static final double METRES_PER_SECOND = 60 / 3.6;
    private static final String[] ROADS = {"高速公路", "国道", "省道", "县道"};

    private final List<NaviLatLng> coords;
    private final List<AMapNaviStep> steps = new ArrayList<>();
    private final List<AMapNaviGuide> guides = new ArrayList<>();
    private final String labels;
    private int allLength;
    private int lights;

    /** points: start, way points, end. Each leg is one step, cut into links of at most 1 km; one traffic light per 2 km off the highway. */
    public AMapNaviPath(List<NaviLatLng> points, String labels, int roadClass) {
        this.coords = new ArrayList<>(points);
        this.labels = labels;
        for (int i = 0; i + 1 < points.size(); i++) {
            NaviLatLng a = points.get(i), b = points.get(i + 1);
            int len = distance(a, b);
            int n = Math.max(1, (len + 999) / 1000);
            List<AMapNaviLink> links = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                links.add(new AMapNaviLink(along(a, b, (double) j / n), along(a, b, (double) (j + 1) / n), roadClass));
            }
            steps.add(new AMapNaviStep(links));
            String to = i + 2 == points.size() ? "终点" : "途经点" + (i + 1);
            guides.add(new AMapNaviGuide(ROADS[roadClass] + "（至" + to + "）", len, (int) (len / METRES_PER_SECOND)));
            allLength += len;
            lights += roadClass == 0 ? 0 : len / 2000;
        }
    }

    private static int distance(NaviLatLng a, NaviLatLng b) {
        return Math.round(AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()),
                new LatLng(b.getLatitude(), b.getLongitude())));
    }

    /** The point at fraction t of the straight line from a to b. */
    private static NaviLatLng along(NaviLatLng a, NaviLatLng b, double t) {
        return new NaviLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
    }

    public List<AMapNaviGuide> getNaviGuideList() {
        return guides;
    }

    public String getLabels() {
        return labels;
    }

    /** Seconds. */
    public int getAllTime() {
        return (int) (allLength / METRES_PER_SECOND);
    }

    /** Metres. */
    public int getAllLength() {
        return allLength;
    }

    public int getTrafficLightCount() {
        return lights;
    }

    public List<AMapNaviStep> getSteps() {
        return steps;
    }

    /** Start, way points and end. */
    public List<NaviLatLng> getCoordList() {
        return coords;
    }
}
