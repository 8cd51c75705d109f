// Stand-in for AMap's com.amap.api.navi.AmapRouteActivity: a map with the planned route; plans from the given start or the first GPS fix, then navigates by GPS, reporting to the page's INaviInfoCallback.
package com.amap.api.navi;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmapRouteActivity extends Activity {
    private final LocationListener firstFix = this::onFirstFix;
    private AMapNavi navi;
    private MapView mapView;
    private LocationManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmapNaviPage page = AmapNaviPage.getInstance();
        page.activity = this;
        navi = AMapNavi.getInstance(this);
        navi.page = page.callback;
        mapView = new MapView(this);
        setContentView(mapView);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (page.params.start != null) {
            plan(point(page.params.start));
            return;
        }
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, firstFix, Looper.getMainLooper());
        } catch (SecurityException e) {
            page.callback.onInitNaviFailure();
        }
    }

    private void onFirstFix(Location fix) {
        manager.removeUpdates(firstFix);
        plan(new NaviLatLng(fix.getLatitude(), fix.getLongitude()));
    }

    private void plan(NaviLatLng from) {
        AmapNaviParams params = AmapNaviPage.getInstance().params;
        List<NaviLatLng> ways = new ArrayList<>();
        if (params.ways != null) {
            for (Poi w : params.ways) {
                ways.add(point(w));
            }
        }
        List<NaviLatLng> to = params.end == null ? new ArrayList<>() : Collections.singletonList(point(params.end));
        // Once the route is planned, GPS navigation starts at once on the one route, with no route
        // choice; AMap's page lets the user pick a route and start.
        if (navi.calculateDriveRoute(Collections.singletonList(from), to, ways, 10)) {
            new RouteOverLay(mapView.getMap(), navi.getNaviPath(), this).addToMap();
            mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(from.getLatitude(), from.getLongitude())));
            navi.startNavi(NaviType.GPS);
        }
    }

    private static NaviLatLng point(Poi poi) {
        return new NaviLatLng(poi.getCoordinate().latitude, poi.getCoordinate().longitude);
    }

    @Override
    protected void onDestroy() {
        manager.removeUpdates(firstFix);
        navi.stopNavi();
        navi.page = null;
        AmapNaviPage.getInstance().activity = null;
        super.onDestroy();
    }
}
