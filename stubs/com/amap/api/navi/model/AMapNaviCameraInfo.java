// Stand-in for AMap's com.amap.api.navi.model.AMapNaviCameraInfo (only a callback parameter type; the stand-in engine never sends one).
package com.amap.api.navi.model;

public class AMapNaviCameraInfo {
}
