// Stand-in for the Baidu Search SDK's PoiIndoorResult (the code only names it as a parameter type).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
