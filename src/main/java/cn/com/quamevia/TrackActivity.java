/*
 * Shows one route's track on a map. Five intent extras are read first: a route number and the
 * start and end coordinates. The map is centred on a fixed point at zoom 9. Two asynchronous POST
 * requests, both keyed by the route number, then draw restricted areas and recorded tracks as
 * polylines, and start and end markers are placed. Each MapView lifecycle call is forwarded from
 * the matching activity callback so the map view follows the activity's state.
 */
package cn.com.quamevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.LngLonUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackActivity extends Activity{
	//视图
	private MapView mMapView;
	//context
	private Context context;
	//地图对象
	private AMap aMap;
	
	//参数
	private String bah = "";//航道编号
	/**
	 * Start and end coordinate strings in decimal degrees, passed to drawStartEnd. Each defaults
	 * to "" so drawPoint skips it when the extra is absent.
	 */
	private String cfdjd="";
	private String cfdwd="";
	private String mddjd="";
	private String mddwd="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gps_track);
		
		// An extra is copied only when it is non-null, so a field keeps its "" default. drawPoint
		// calls lng.equals, which needs a non-null string.
		Intent nav = getIntent();
		//获取参数
		if(nav.getStringExtra("bah") != null)
			this.bah=nav.getStringExtra("bah");
		if(nav.getStringExtra("cfdjd") != null)
			this.cfdjd=nav.getStringExtra("cfdjd");
		if(nav.getStringExtra("cfdwd") != null)
			this.cfdwd=nav.getStringExtra("cfdwd");
		if(nav.getStringExtra("mddjd") != null)
			this.mddjd=nav.getStringExtra("mddjd");
		if(nav.getStringExtra("mddwd") != null)
			this.mddwd=nav.getStringExtra("mddwd");
		
		this.context=TrackActivity.this;
		mMapView = (MapView) findViewById(R.id.map_track);
		// The MapView must get onCreate with the saved state before getMap is used on the next
		// lines.
		mMapView.onCreate(savedInstanceState);// 此方法必须重写
		if (aMap == null) {
			aMap = mMapView.getMap();
		}
		// 定位
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(Constants.DONGYING));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(9));
		// Both requests return asynchronously, so their polylines can appear before or after the
		// markers drawn below, in either order.
		getGpsData();
		getJxq();
		// An empty or missing coordinate draws no marker for that point.
		drawStartEnd(cfdjd, cfdwd, mddjd, mddwd);
	}
	/**
	 * 画始发地和目的地
	 * @param x1 出发地经度
	 * @param y1 出发地纬度
	 * @param x2 目的地经度
	 * @param y2 目的地纬度
	 */
	public void drawStartEnd(String x1,String y1,String x2,String y2){
		drawPoint(x1,y1,"出发地");
		drawPoint(x2,y2,"目的地");
	}
	/**
	 * 绘制标注点
	 */
	public void drawPoint(String lng,String lat,String title) {
		if (lng.equals("") || lat.equals("")) {
			return;
		}
		// LatLng takes latitude first, so the arguments are swapped from the parameter order.
		// drawPoint("120.1", "30.2", t) makes LatLng(30.2, 120.1).
		final LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
		MarkerOptions markerOptions=new MarkerOptions();
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.park_marker)));
		markerOptions.position(latLng).title(title);
		Marker marker = mMapView.getMap().addMarker(markerOptions);
		marker.showInfoWindow();
	}
	/**获取禁限区 域
	 * 
	 */
	public void getJxq(){
		//禁限航区域
		JSONObject json = new JSONObject();
		try {
			// If put fails, the trace is printed and the request is still sent with whatever the
			// object holds.
			json.put("BABH", bah);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/route/getJxq", json.toString(), new WhpDataCallBack(this.context) {
			@Override
			public void requestSuccess(String result) {
				try {
					//绘制轨迹
					List<LatLng> latLngs=new ArrayList<LatLng>();
					// The response needs a "data" array. Each entry's AREAZB holds "a,b;c,d;…".
					// Each pair goes to gps84_To_Gcj02 in its stored order, and the result is read
					// with index 0 as latitude and index 1 as longitude. "1,2;3,4" makes one
					// two-vertex polyline.
					JSONObject obmain=new JSONObject(result);
					JSONArray ja = obmain.getJSONArray("data");
					for(int i=0 ;i < ja.length();i++){
						JSONObject jo = ja.getJSONObject(i);
						String AREAZB = jo.getString("AREAZB");
						String ID = jo.getString("ID");
						String NAME = jo.getString("NAME");
						String[] splts = AREAZB.split(";");
						// split never returns null and always has at least one element. An empty
						// AREAZB gives [""], and parsing it throws, which ends the loop for all
						// later areas.
						if(splts!=null&&splts.length>0){
							// One list is reused for every area. It is cleared here so each
							// polyline holds only its own area's points.
							latLngs.clear();
							for (String s : splts) {
								String[] splt = s.split(",");
								double[] ds = LngLonUtil.gps84_To_Gcj02(Double.parseDouble(splt[0]), Double.parseDouble(splt[1]));
								latLngs.add(new LatLng(ds[0], ds[1]));
							}
							mMapView.getMap().addPolyline(new PolylineOptions().addAll(latLngs)  
							.width(10).color(Constants.DY_JXQ_COLOR));
						}
					}
					
				} catch (Exception e) {
					// Any missing key or unparsable number in the response is reported through
					// sendMsg with code 0. Nothing more is drawn after that point.
					sendMsg(0, "接口数据异常，解析失败");
				}
			}
		});
		
	}
	/**
	 * 获取关联轨迹
	 */
	public void getGpsData()
	{
		//航运编号
		JSONObject json = new JSONObject();
		try {
			json.put("BABH",bah);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		OkHTTPManger.getInstance().postAsynRequireJson(Constants.SERVER + "/api/route/listGpsByBabh", json.toString(), new WhpDataCallBack(context) {
			@Override
			public void requestSuccess(String result) {
				try {
					//绘制轨迹
					List<LatLng> latLngs=new ArrayList<LatLng>();
					JSONObject obmain=new JSONObject(result);
					//航行里程
					JSONArray ja = obmain.getJSONObject("data").getJSONArray("gisMap");
					for(int i=0;i<ja.length();i++){
						double latitude =Double.parseDouble(ja.getJSONObject(i).getString("latitude"));
						double longitude =Double.parseDouble(ja.getJSONObject(i).getString("longitude"));
						latLngs.add(new LatLng(latitude,longitude));
					}
					mMapView.getMap().addPolyline(new PolylineOptions().addAll(latLngs)  
					  .width(30).color(Constants.DRAW_LINE_COLOR));
					// Each whplxMap entry's resultmap is a JSON string that is parsed a second
					// time. Its points carry x and y, and y is used as latitude.
					JSONArray whplx =obmain.getJSONObject("data").getJSONArray("whplxMap");
					int whplxS = whplx.length();
					for (int i = 0; i < whplxS; i++) {
						JSONObject poly = whplx.getJSONObject(i);
						String polySTr = poly.getString("resultmap");
						JSONObject polyob = new JSONObject(polySTr);
						JSONArray points = polyob.getJSONArray("points");
						int pointsS = points.length();
						latLngs.clear();
						for (int j = 0; j < pointsS; j++) {
							// A bad point is skipped by itself, so the polyline keeps that entry's
							// other points. Failures outside this try still abort the whole
							// response.
							try {
								double x = Double.parseDouble(points.getJSONObject(j).getString("x"));
								double y = Double.parseDouble(points.getJSONObject(j).getString("y"));
								latLngs.add(new LatLng(y, x));
							} catch (Exception e) {
							}
						}
						mMapView.getMap().addPolyline(new PolylineOptions().addAll(latLngs)  
						  .width(20).color(Constants.DRAW_LINES_COLOR));
					}
				} catch (Exception e) {
					sendMsg(0, "接口数据异常，解析失败");
				}
			}
		});
	}
	
	public void goBack(View v){
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the map view's resources along with the activity.
		mMapView.onDestroy();// 此方法必须重写
	}
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();// 此方法必须重写
		

	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();// 此方法必须重写

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);// 此方法必须重写
	}
}
