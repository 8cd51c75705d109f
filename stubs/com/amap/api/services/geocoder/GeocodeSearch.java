// Stand-in for AMap's com.amap.api.services.geocoder.GeocodeSearch: reverse geocoding from standin.GeoData (district by polygon, street from the nearest POI within the radius).
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;

import standin.GeoData;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public GeocodeSearch(Context context) {
    }

    public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
        double lat = query.point.getLatitude(), lon = query.point.getLongitude();
        // A point outside every district in the data fails with code 1901 here; AMap's service
        // resolves points across its whole map.
        GeoData.Area d = GeoData.districtAt(lat, lon);
        if (d == null) {
            throw new AMapException("无效的参数 - IllegalArgumentException", AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
        }
        GeoData.Place near = null;
        float best = query.radius;
        for (GeoData.Place p : GeoData.pois()) {
            float m = AMapUtils.calculateLineDistance(new LatLng(lat, lon), new LatLng(p.lat, p.lon));
            if (m <= best && p.district.equals(d.name)) {
                best = m;
                near = p;
            }
        }
        RegeocodeAddress a = new RegeocodeAddress();
        a.country = d.country;
        a.province = d.province;
        a.city = GeoData.city().name;
        a.district = d.name;
        a.adCode = d.adcode;
        a.streetNumber = near == null ? new StreetNumber("", "")
                : new StreetNumber(near.street, near.address.startsWith(near.street) ? near.address.substring(near.street.length()) : "");
        a.formatAddress = a.province + a.city + a.district + (near == null ? "" : near.address + near.name);
        return a;
    }
}
