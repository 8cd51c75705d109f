// Stand-in for the Baidu Map SDK's Marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private final LatLng position;
    private String title;

    Marker(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public LatLng getPosition() { return position; }
}
