// Stand-in for AMap's com.amap.api.maps.AMap: keeps the markers, polylines and polygons on the map and the camera; MapView draws them.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    // AMap's default camera: Beijing, zoom 10.
    LatLng target = new LatLng(39.90923, 116.397428);
    float zoom = 10;

    AMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        view.postInvalidate();
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines);
        polylines.add(p);
        view.postInvalidate();
        return p;
    }

    public Polygon addPolygon(PolygonOptions options) {
        // Polygons get no owner list, and this stub's Polygon has no remove, unlike AMap's
        // Polygon.
        Polygon p = new Polygon(options);
        polygons.add(p);
        view.postInvalidate();
        return p;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        view.postInvalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Test hook: a tap on the marker, handed to the click listener; false when none is set. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** Test hooks: what is on the map now (removing an overlay takes it out of its list). */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }
}
