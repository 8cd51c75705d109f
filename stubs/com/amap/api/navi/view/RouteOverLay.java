// Stand-in for AMap's com.amap.api.navi.view.RouteOverLay: draws a path as one polyline on the map (no light or way-point icons).
package com.amap.api.navi.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class RouteOverLay {
    private final AMap map;
    private final AMapNaviPath path;
    private Polyline line;

    public RouteOverLay(AMap map, AMapNaviPath path, Context context) {
        this.map = map;
        this.path = path;
    }

    public void addToMap() {
        if (line == null) {
            List<LatLng> points = new ArrayList<>();
            for (NaviLatLng p : path.getCoordList()) {
                points.add(new LatLng(p.getLatitude(), p.getLongitude()));
            }
            line = map.addPolyline(new PolylineOptions().addAll(points).width(30).color(0xFF2A8CFF));
        }
    }

    public void removeFromMap() {
        if (line != null) {
            line.remove();
            line = null;
        }
    }

    /**
     * This does nothing in the stub; AMap's RouteOverLay shows or hides the traffic-light icons
     * along the route.
     */
    public void setLightsVisible(boolean visible) {
    }

    public void setWayPointBitmap(Bitmap bitmap) {
    }
}
