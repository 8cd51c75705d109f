// Stand-in for the Baidu Search SDK's GeoCodeResult (the code only names it as a parameter type).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
