// Stand-in for AMap's com.amap.api.services.district.DistrictSearch: answers from standin.GeoData (province, Dongying city, its districts).
package com.amap.api.services.district;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

import java.util.ArrayList;
import java.util.List;

import standin.GeoData;

public class DistrictSearch {
    public interface OnDistrictSearchListener {
        void onDistrictSearched(DistrictResult result);
    }

    private static boolean service = true;
    private DistrictSearchQuery query;
    private OnDistrictSearchListener listener;

    /** Whether AMap's district service answers (it needs the network); off, searches fail. */
    public static void setService(boolean answers) {
        service = answers;
    }

    public DistrictSearch(Context context) {
    }

    public void setQuery(DistrictSearchQuery query) {
        this.query = query;
    }

    public void setOnDistrictSearchListener(OnDistrictSearchListener listener) {
        this.listener = listener;
    }

    public DistrictResult searchDistrict() throws AMapException {
        if (!service) {
            throw new AMapException("http连接失败 - ConnectionException");
        }
        if (query == null) {
            throw new AMapException("无效的参数 - IllegalArgumentException", AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
        }
        // Levels of the data: province (adcode from the city's first two digits) > city > districts.
        GeoData.Area city = GeoData.city();
        String k = query.keywords;
        List<DistrictItem> found = new ArrayList<>();
        String provinceCode = city.adcode.substring(0, 2) + "0000";
        if (!k.isEmpty() && (city.province.startsWith(k) || provinceCode.equals(k))) {
            // The province item never gets a boundary in this stub, even when the query asks for
            // one, while AMap returns the province outline.
            DistrictItem p = new DistrictItem(city.province, provinceCode, new String[0]);
            if (query.subDistrict > 0) {
                p.subDistrict.add(item(city, query.subDistrict - 1));
            }
            found.add(p);
        }
        if (matches(city, k)) {
            found.add(item(city, query.subDistrict));
        }
        for (GeoData.Area d : GeoData.districts()) {
            if (matches(d, k)) {
                found.add(item(d, 0));
            }
        }
        return new DistrictResult(found, new AMapException("success", AMapException.CODE_AMAP_SUCCESS));
    }

    /**
     * The search runs at once on the calling thread, and only the answer is posted to the main
     * looper; AMap's version searches on a worker thread.
     */
    public void searchDistrictAsyn() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            DistrictResult result = searchDistrict();
            main.post(() -> listener.onDistrictSearched(result));
        } catch (AMapException e) {
            main.post(() -> listener.onDistrictSearched(new DistrictResult(new ArrayList<>(), e)));
        }
    }

    private static boolean matches(GeoData.Area a, String k) {
        return !k.isEmpty() && (a.name.startsWith(k) || a.adcode.equals(k));
    }

    private DistrictItem item(GeoData.Area a, int levels) {
        String[] boundary = new String[0];
        if (query.showBoundary) {
            StringBuilder sb = new StringBuilder();
            for (double[] p : a.boundary) {
                sb.append(sb.length() == 0 ? "" : ";").append(p[1]).append(',').append(p[0]);
            }
            boundary = new String[]{sb.toString()};
        }
        DistrictItem item = new DistrictItem(a.name, a.adcode, boundary);
        // Only the city gets sub-districts in this stub, so the districts never get street-level
        // children as they can in AMap.
        if (levels > 0 && a == GeoData.city()) {
            for (GeoData.Area d : GeoData.districts()) {
                item.subDistrict.add(item(d, levels - 1));
            }
        }
        return item;
    }
}
