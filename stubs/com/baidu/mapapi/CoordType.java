// Stand-in for the Baidu Map SDK's coordinate-system enum.
package com.baidu.mapapi;

public enum CoordType { BD09LL }
