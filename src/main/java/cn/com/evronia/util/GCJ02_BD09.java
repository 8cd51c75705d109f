/*
 * Wraps the array results of LngLonUtil in Gps objects, reading index 0 as latitude and index 1 as
 * longitude.
 */
package cn.com.evronia.util;

import cn.com.quamevia.util.LngLonUtil;

/**
 * GCJ-02（高德）与 BD-09（百度）互转；参数为 (纬度, 经度)
 */
public class GCJ02_BD09 {

    public static Gps gcj02_To_Bd09(double lat, double lon) {
        double[] bd = LngLonUtil.gcj02_To_Bd09(lat, lon);
        return new Gps(bd[0], bd[1]);
    }

    public static Gps bd09_To_Gcj02(double lat, double lon) {
        double[] gcj = LngLonUtil.bd09_To_Gcj02(lat, lon);
        return new Gps(gcj[0], gcj[1]);
    }
}
