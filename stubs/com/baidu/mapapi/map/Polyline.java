// Stand-in for the Baidu Map SDK's Polyline.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
    Polyline(List<LatLng> points, int width, int color) {
    }
}
