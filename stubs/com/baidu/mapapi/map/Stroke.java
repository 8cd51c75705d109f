// Stand-in for the Baidu Map SDK's Stroke (outline width and colour).
package com.baidu.mapapi.map;

public final class Stroke {
    public Stroke(int strokeWidth, int color) {
    }
}
