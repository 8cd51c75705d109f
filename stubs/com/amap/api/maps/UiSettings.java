// Stand-in for AMap's com.amap.api.maps.UiSettings (the stand-in map has no gestures).
package com.amap.api.maps;

public class UiSettings {
    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
