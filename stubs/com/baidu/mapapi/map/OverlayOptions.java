// Stand-in for the Baidu Map SDK's OverlayOptions: each kind builds the overlay BaiduMap keeps.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
