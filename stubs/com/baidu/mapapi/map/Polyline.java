// Stand-in for the Baidu Map SDK's Polyline.
package com.baidu.mapapi.map;

public final class Polyline extends Overlay {
}
