// Stand-in for AMap's com.amap.api.maps.UiSettings (the stand-in map has no gestures; the setting is only kept).
package com.amap.api.maps;

public class UiSettings {
    private boolean rotateGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
