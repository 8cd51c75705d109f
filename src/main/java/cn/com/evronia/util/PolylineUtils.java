/*
 * Finds the point on a polyline nearest to a given point by projecting onto each segment and
 * keeping the closest result by DistanceUtil distance.
 */
package cn.com.evronia.util;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.List;

/**
 * 折线几何计算
 */
public class PolylineUtils {

    /**
     * 折线上离 p 最近的点（投影到每一段）
     */
    public static LatLng findNearestPointOnPolyline(List<LatLng> polyline, LatLng p) {
        if (polyline == null || polyline.isEmpty()) {
            throw new IllegalArgumentException("路线为空");
        }
        // Starting from the first vertex makes a one-point line return that vertex; ties keep the
        // earlier candidate.
        LatLng nearest = polyline.get(0);
        double min = DistanceUtil.getDistance(p, nearest);
        for (int i = 0; i + 1 < polyline.size(); i++) {
            LatLng candidate = nearestOnSegment(p, polyline.get(i), polyline.get(i + 1));
            double distance = DistanceUtil.getDistance(p, candidate);
            if (distance < min) {
                min = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static LatLng nearestOnSegment(LatLng p, LatLng start, LatLng end) {
        double dx = end.longitude - start.longitude;
        double dy = end.latitude - start.latitude;
        if (dx == 0 && dy == 0) {
            return start;
        }
        // The projection treats raw degrees as flat x/y. Example: segment (37,118)-(37,119) and p
        // (37.5,118.25) give dx 1, dy 0 and u 0.25, so the result is (37,118.25); u outside 0..1
        // clamps to an endpoint.
        double u = ((p.longitude - start.longitude) * dx + (p.latitude - start.latitude) * dy) / (dx * dx + dy * dy);
        if (u <= 0) {
            return start;
        } else if (u >= 1) {
            return end;
        }
        return new LatLng(start.latitude + u * dy, start.longitude + u * dx);
    }
}
