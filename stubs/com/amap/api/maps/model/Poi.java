// Stand-in for AMap's com.amap.api.maps.model.Poi (a named place for the navigation page).
package com.amap.api.maps.model;

public class Poi {
    private final LatLng coordinate;

    /**
     * Name and id are dropped here, unlike AMap's Poi, which keeps them for getName and getPoiId.
     */
    public Poi(String name, LatLng coordinate, String poiId) {
        this.coordinate = coordinate;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }
}
