// Stand-in for the Baidu Search SDK's PoiSearch: name/address look-up in standin.GeoData, pages of 10, answer on the main looper.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

import standin.GeoData;

public class PoiSearch {
    private static final int PAGE_SIZE = 10;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** False (no answer) without a listener or keyword, as the SDK refuses such a request. */
    public boolean searchInCity(PoiCitySearchOption option) {
        if (listener == null || option.keyword == null || option.keyword.trim().isEmpty()) return false;
        GeoData.Area city = GeoData.city();
        // Only GeoData's one city can match, by name prefix, whereas the SDK searches whatever
        // city is named.
        boolean inCity = option.city != null && !option.city.isEmpty() && city.name.startsWith(option.city);
        List<PoiInfo> found = new ArrayList<>();
        if (inCity || !option.cityLimit) {
            String key = option.keyword.trim();
            // Plain substring match on name or address in local data, where the SDK asks Baidu's
            // online search service.
            for (GeoData.Place p : GeoData.pois()) {
                if ((p.name != null && p.name.contains(key)) || (p.address != null && p.address.contains(key))) found.add(info(p, city));
            }
        }
        int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int from = option.pageNum * PAGE_SIZE;
        PoiResult result = new PoiResult(from >= 0 && from < found.size()
                ? new ArrayList<>(found.subList(from, Math.min(from + PAGE_SIZE, found.size()))) : null, pages);
        OnGetPoiSearchResultListener l = listener;
        main.post(() -> l.onGetPoiResult(result));
        return true;
    }

    private static PoiInfo info(GeoData.Place p, GeoData.Area city) {
        GeoData.Area district = GeoData.districtAt(p.lat, p.lon);
        PoiInfo info = new PoiInfo();
        info.name = p.name;
        info.address = p.address;
        info.province = city.province;
        info.city = city.name;
        info.street_id = p.street;
        info.adCode = district != null ? district.adcode : city.adcode;
        info.location = new LatLng(p.lat, p.lon);
        return info;
    }
}
