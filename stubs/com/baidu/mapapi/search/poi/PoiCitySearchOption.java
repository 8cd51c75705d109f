// Stand-in for the Baidu Search SDK's PoiCitySearchOption (page numbers start at 0, as in the SDK).
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {
    String city, keyword;
    int pageNum;
    boolean cityLimit = true;

    public PoiCitySearchOption city(String city) { this.city = city; return this; }
    public PoiCitySearchOption keyword(String keyword) { this.keyword = keyword; return this; }
    public PoiCitySearchOption pageNum(int pageNum) { this.pageNum = pageNum; return this; }
    public PoiCitySearchOption cityLimit(boolean cityLimit) { this.cityLimit = cityLimit; return this; }
}
