// Stand-in for the Baidu Map SDK's BitmapDescriptor (a marker image).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    BitmapDescriptor(Bitmap bitmap) {
    }
}
