package cn.com.evronia.routeresult;

import com.baidu.mapapi.search.core.PoiInfo;

/**
 * Actions on a POI search row.
 */
public interface PoiAdapterCallback {
    /**
     * @param type 100 picks the POI; any other type shows it on the map
     */
    void onButtonClicked(int type, PoiInfo info);
}
