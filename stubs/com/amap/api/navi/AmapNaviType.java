// Stand-in for AMap's com.amap.api.navi.AmapNaviType.
package com.amap.api.navi;

public enum AmapNaviType { DRIVER }
