// Stand-in for the Baidu Map SDK's BaiduMapNavigation (the code only declares a field of this type).
package com.baidu.mapapi.navi;

public class BaiduMapNavigation {
}
