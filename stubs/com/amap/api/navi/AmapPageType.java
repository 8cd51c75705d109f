// Stand-in for AMap's com.amap.api.navi.AmapPageType.
package com.amap.api.navi;

public enum AmapPageType { ROUTE }
