package cn.com.evronia.util;

/**
 * A converted coordinate pair.
 */
public class Gps {
    public double lat;
    public double lon;

    public Gps(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
