/*
 * Static helpers that post form or JSON bodies to server endpoints through the OkHTTPManger
 * singleton, each with an anonymous WhpDataCallBack. Most ignore the response. getWhpLine parses
 * the route reply into Baidu map PolylineOptions and fills two caller-supplied lists. Because that
 * filling happens in the asynchronous success callback, callers see the results only after it has
 * run. Failures fall back to the base requestFailure unless a helper overrides it.
 */
package cn.com.evronia.baidudb;

import android.content.Context;

import cn.com.evronia.util.Constants;

import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhpHttpRequest {
	
	/**
	 * 以表单参数提交到指定地址，带 Authorization 请求头
	 * @param context
	 * @param url
	 * @param map
	 */
	public static void phAlarm(Context context, String url, Map<String, String> map) {
		// The header value is "Bearer " followed by Constants.baerToken, and the map is sent as
		// form parameters alongside it.
		Map<String, String> mHeader = new HashMap<String, String>();
        mHeader.put("Authorization", "Bearer " + Constants.baerToken);
        OkHTTPManger.getInstance().postAsynRequireMap(url, map, mHeader, new WhpDataCallBack(context) {

            @Override
            public void requestSuccess(String Result) {
            }
        });
	}
	
	public static void postJsonData(Context context, String url, String reqJsonData) {
		Map<String, String> mHeader = new HashMap<String, String>();
        mHeader.put("Authorization", "Bearer " + Constants.baerToken);
        // This JSON call takes no header map, and both callbacks are empty, so the reply and any
        // error are dropped.
        OkHTTPManger.getInstance().postAsynRequireJson(url, reqJsonData, new WhpDataCallBack(context) {

            @Override
            public void requestSuccess(String Result) {
            }
            @Override
            public void requestFailure(Request request, Exception e) {}
        });
	}
	
    /**
     * 获取路线顶点
     * <br>@param context
     */
	public static void getWhpLine(Context context, final List<PolylineOptions> polylineOptions,
			final List<PolylineOptions> kdxlineOptions) {
		// The body is the empty JSON object "{}".
		String url = cn.com.quamevia.util.Constants.SERVER + "/api/route/listDyVertex";
        String reqJsonData = "{}";
        OkHTTPManger.getInstance().postAsynRequireJson(url, reqJsonData, new WhpDataCallBack(context) {

            @Override
            public void requestSuccess(String Result) {
            	// Lists are cleared only on success, so earlier contents survive a failed request.
            	// Null lists are skipped here and when adding.
            	if(polylineOptions != null){
            		polylineOptions.clear();
            	}
            	if(kdxlineOptions != null){
            		kdxlineOptions.clear();
            	}
            	List<LatLng> pts = new ArrayList<LatLng>();
            	PolylineOptions lineOptions = null;
            	try {
					// The expected shape is data.listDyVertex, an array of objects whose values
					// are all vertex strings, and data.listLinelkdx, an array of objects holding a
					// line_list string.
					JSONObject object = new JSONObject(Result);
					object = object.getJSONObject("data");
					JSONArray listDyVertexObject = object.getJSONArray("listDyVertex");
					JSONArray listLinelkdxObject = object.getJSONArray("listLinelkdx");
					int listDyVertex_size = listDyVertexObject.length();
					for(int i=0;i<listDyVertex_size;i++){
						JSONObject listDyVertexObject_item = listDyVertexObject.getJSONObject(i);
						Iterator<String> iterator = listDyVertexObject_item.keys();
		            	// Each key of a vertex object becomes its own polyline, in the iteration
		            	// order of keys().
		            	while (iterator.hasNext()) {
		            		String keyStr = iterator.next();
		            		String valueJsonStr = listDyVertexObject_item.getString(keyStr);
		            		// The format is "lng,lat;lng,lat". For example,
		            		// "116.40,39.90;116.41,39.91" gives two points.
		            		String[] items = valueJsonStr.split(";");
		            		int items_size = items.length;
		            		pts = new ArrayList<LatLng>();
		            		for(int j=0;j<items_size;j++){
		            			String longitude = "";
		            			String latitude = "";
		            			String[] values = items[j].split(",");
		            			// An item without a comma, or a number that fails to parse, throws
		            			// into the outer catch, which silently ends all parsing and leaves
		            			// the lists with whatever was already added.
		            			longitude = values[0];
		            			latitude = values[1];
		            			
		            			double lnglat_x = Double.parseDouble(longitude);
		        				double lnglat_y = Double.parseDouble(latitude);
		        				// LatLng takes latitude first, so the string's order is swapped.
		        				LatLng latLng = new LatLng(lnglat_y, lnglat_x);
		    					pts.add(latLng);
		            		}
		            		// Route lines are width 20 with DRAW_LINES_COLOR, while the lines from
		            		// listLinelkdx below are width 30 with DRAW_LINE_COLOR.
		            		lineOptions = new PolylineOptions().points(pts).width(20).color(cn.com.quamevia.util.Constants.DRAW_LINES_COLOR);
							if(polylineOptions != null){
								polylineOptions.add(lineOptions);
							}
		            	}
					}
					int listLinelkdx_size = listLinelkdxObject.length();
					for(int i=0; i<listLinelkdx_size; i++){
						JSONObject listLinelkdxObject_item = listLinelkdxObject.getJSONObject(i);
	            		// Each listLinelkdx entry yields exactly one polyline from its line_list
	            		// string, in the same "lng,lat;..." format.
	            		String valueJsonStr = listLinelkdxObject_item.getString("line_list");
	            		String[] items = valueJsonStr.split(";");
	            		int items_size = items.length;
	            		pts = new ArrayList<LatLng>();
	            		for(int j=0;j<items_size;j++){
	            			String longitude = "";
	            			String latitude = "";
	            			String[] values = items[j].split(",");
	            			longitude = values[0];
	            			latitude = values[1];
	            			
	            			double lnglat_x = Double.parseDouble(longitude);
	        				double lnglat_y = Double.parseDouble(latitude);
	        				LatLng latLng = new LatLng(lnglat_y, lnglat_x);
	    					pts.add(latLng);
	            		}
	    				lineOptions = new PolylineOptions().points(pts).width(30).color(cn.com.quamevia.util.Constants.DRAW_LINE_COLOR);
	    				if(kdxlineOptions != null){
							kdxlineOptions.add(lineOptions);
						}
					}
				} catch (Exception e) {}
            }
        });
	}
	
	
	/**
	 * 按 whplx_id 更新 yjdd_time
	 * @param context
	 * @param whplx_id
	 * @param yjdd_time
	 */
	public static void updateDdsj(Context context, String whplx_id, String yjdd_time) {
		// If put fails, the stack trace is printed and the request is still sent with whatever
		// fields were set.
		JSONObject params = new JSONObject();
		try {
			params.put("whplx_id", whplx_id);
			params.put("yjdd_time", yjdd_time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = cn.com.quamevia.util.Constants.SERVER + "/api/route/updateDdsjById";
		// The reply is ignored, and a failure goes to the base requestFailure.
		OkHTTPManger.getInstance().postAsynRequireJson(url, params.toString(), new WhpDataCallBack(context) {

            @Override
            public void requestSuccess(String Result) {

            }
        });	
	}
}
