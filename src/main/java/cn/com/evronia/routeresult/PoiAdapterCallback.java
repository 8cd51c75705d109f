package cn.com.evronia.routeresult;

import com.baidu.mapapi.search.core.PoiInfo;

/**
 * POI 搜索结果行的操作
 */
public interface PoiAdapterCallback {
    /**
     * @param type 100 选中该 POI，其他值在地图上显示
     */
    void onButtonClicked(int type, PoiInfo info);
}
