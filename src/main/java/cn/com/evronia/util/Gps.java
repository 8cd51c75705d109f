/*
 * Mutable latitude and longitude pair returned by the GCJ02_BD09 converters.
 */
package cn.com.evronia.util;

/**
 * 转换后的坐标
 */
public class Gps {
    public double lat;
    public double lon;

    public Gps(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
