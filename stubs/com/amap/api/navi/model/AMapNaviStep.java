// Stand-in for AMap's com.amap.api.navi.model.AMapNaviStep (one straight leg of a route, cut into links).
package com.amap.api.navi.model;

import java.util.ArrayList;
import java.util.List;

public class AMapNaviStep {
    private final List<AMapNaviLink> links = new ArrayList<>();

    AMapNaviStep(List<AMapNaviLink> links) {
        this.links.addAll(links);
    }

    public List<AMapNaviLink> getLinks() {
        return links;
    }
}
