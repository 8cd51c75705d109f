// Stand-in for the Baidu Search SDK's PoiResult (one page of places).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    private final List<PoiInfo> page;
    private final int totalPageNum;

    PoiResult(List<PoiInfo> page, int totalPageNum) {
        this.page = page;
        this.totalPageNum = totalPageNum;
        error = page == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    /** Null when nothing was found, as in the SDK. */
    public List<PoiInfo> getAllPoi() { return page; }
    public int getTotalPageNum() { return totalPageNum; }
}
