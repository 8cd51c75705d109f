// Stand-in for AMap's com.amap.api.maps.CameraUpdate: one change of the camera (target, zoom or tilt).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    /**
     * Tilt is dropped in this stub, unlike AMap, where the camera applies it.
     */
    CameraUpdate(LatLng target, Float zoom, Float tilt) {
        this.target = target;
        this.zoom = zoom;
    }
}
