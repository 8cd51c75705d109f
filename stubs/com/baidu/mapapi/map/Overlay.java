// Stand-in for the Baidu Map SDK's Overlay: base of everything a BaiduMap shows.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
