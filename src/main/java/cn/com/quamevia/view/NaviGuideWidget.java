/*
 * A ListView that shows a route's guidance as text rows: a start row, one row per AMapNaviGuide
 * giving its name, distance and time as formatted by WhpUtil, and an end row. Each call to
 * setGuideData replaces the list with a new ArrayAdapter.
 */
package cn.com.quamevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.quamevia.util.WhpUtil;

import com.amap.api.navi.model.AMapNaviGuide;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线详情列表：起点、每段导航引导、终点
 */
public class NaviGuideWidget extends ListView {

    public NaviGuideWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGuideData(String start, String end, List guideList) {
        List<String> rows = new ArrayList<String>();
        rows.add("起点：" + start);
        // With a null guide list only two rows are shown, start and end.
        if (guideList != null) {
            for (Object item : guideList) {
                // The list is raw, so each element is cast, and any element that is not an
                // AMapNaviGuide throws ClassCastException.
                AMapNaviGuide guide = (AMapNaviGuide) item;
                rows.add(guide.getName() + "  " + WhpUtil.getKmFromMetre(guide.getLength())
                        + "  " + WhpUtil.getHoursMinuteFromSecnds(guide.getTime()));
            }
        }
        rows.add("终点：" + end);
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));
    }
}
