package cn.com.quamevia.db;

import android.content.Context;

import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.quamevia.util.Constants;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 危化品线路（高德地图类型）；报警和上传见 cn.com.evronia.baidudb.WhpHttpRequest
 */
public class WhpHttpRequest {

    /**
     * 获取路线顶点，异步填入危化品线路和宽带线路
     */
    public static void getWhpLine(Context context, final List<PolylineOptions> polylineOptions,
                                  final List<PolylineOptions> kdxlineOptions) {
        String url = Constants.SERVER + "/api/route/listDyVertex";
        OkHTTPManger.getInstance().postAsynRequireJson(url, "{}", new WhpDataCallBack(context) {

            @Override
            public void requestSuccess(String result) {
                if (polylineOptions != null) {
                    polylineOptions.clear();
                }
                if (kdxlineOptions != null) {
                    kdxlineOptions.clear();
                }
                try {
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    JSONArray listDyVertex = data.getJSONArray("listDyVertex");
                    JSONArray listLinelkdx = data.getJSONArray("listLinelkdx");
                    for (int i = 0; i < listDyVertex.length(); i++) {
                        JSONObject item = listDyVertex.getJSONObject(i);
                        Iterator<String> iterator = item.keys();
                        while (iterator.hasNext()) {
                            List<LatLng> pts = parsePoints(item.getString(iterator.next()));
                            if (polylineOptions != null) {
                                polylineOptions.add(new PolylineOptions().addAll(pts).width(20).color(Constants.DRAW_LINES_COLOR));
                            }
                        }
                    }
                    for (int i = 0; i < listLinelkdx.length(); i++) {
                        List<LatLng> pts = parsePoints(listLinelkdx.getJSONObject(i).getString("line_list"));
                        if (kdxlineOptions != null) {
                            kdxlineOptions.add(new PolylineOptions().addAll(pts).width(30).color(Constants.DRAW_LINE_COLOR));
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /** "经度,纬度;经度,纬度;..." */
    private static List<LatLng> parsePoints(String str) {
        List<LatLng> pts = new ArrayList<LatLng>();
        for (String item : str.split(";")) {
            String[] values = item.split(",");
            pts.add(new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
        }
        return pts;
    }
}
