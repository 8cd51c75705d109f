// Stand-in for the Baidu Location SDK's BDLocation: built from an Android Location, address from standin.GeoData.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.GeoData;

/**
 * Keeps the Android fix's coordinates unconverted, whereas the SDK gives them in the coordinate
 * type set on the option.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude, longitude;
    private final float speed, direction, radius;
    private final String time;
    private final int locType;
    private String country, province, city, district, street = "", addrStr;
    private final Address address;

    /** What LocationClient delivers for a fix; withAddress looks the point up in the Dongying data. */
    public BDLocation(Location fix, boolean withAddress) {
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        speed = fix.getSpeed() * 3.6f;
        direction = fix.getBearing();
        radius = fix.getAccuracy();
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(fix.getTime()));
        // Every non-GPS provider counts as a network fix; the SDK also reports other codes, such
        // as offline or failed fixes.
        locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
        GeoData.Area area = withAddress ? GeoData.districtAt(latitude, longitude) : null;
        if (area != null) {
            country = area.country;
            province = area.province;
            city = GeoData.city().name;
            district = area.name;
            double best = Double.MAX_VALUE;
            for (GeoData.Place p : GeoData.pois()) {
                double d = DistanceUtil.getDistance(new LatLng(latitude, longitude), new LatLng(p.lat, p.lon));
                if (district.equals(p.district) && d < best) {
                    best = d;
                    street = p.street;
                }
            }
            addrStr = country + province + city + district + street;
        }
        address = new Address(addrStr);
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    /** km/h, as the SDK reports it. */
    public float getSpeed() { return speed; }
    public float getDirection() { return direction; }
    public float getRadius() { return radius; }
    public String getTime() { return time; }
    public int getLocType() { return locType; }
    public String getCountry() { return country; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getStreet() { return street; }
    public String getAddrStr() { return addrStr; }
    public Address getAddress() { return address; }
}
