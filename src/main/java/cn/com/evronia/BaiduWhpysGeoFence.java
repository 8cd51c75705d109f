/*
 * Loads polygon fences from three server endpoints, registers each one with a GeoFenceClient, and
 * draws every created fence on the map so that later point-in-polygon checks can run against the
 * drawn shapes. Data flows from the HTTP callbacks through addPolygonFence into the client, whose
 * onGeoFenceCreateFinished callback calls drawPolygon, which fills hashMap and, depending on the
 * key, dyplOptions and polygonOptionMap. The containment checks read only hashMap, so they report
 * false for any fence whose creation callback has not arrived yet. Fence triggers arrive as
 * broadcasts and, like creation results, end up as messages to handler; unregisterReceiver undoes
 * the registration made during construction.
 */
package cn.com.evronia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.ToastUtil;

import com.baidu.geofence.GeoFence;
import com.baidu.geofence.GeoFenceClient;
import com.baidu.geofence.GeoFenceListener;
import com.baidu.geofence.model.DPoint;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduWhpysGeoFence implements GeoFenceListener {


	/**
	 * Used both for the client's PendingIntent and for the receiver's IntentFilter; the two must
	 * match for trigger broadcasts to reach mGeoFenceReceiver.
	 */
	private static final String GEOFENCE_BROADCAST_ACTION = "cn.com.evronia.geofence.polygon";
	private Context context;
	private BaiduMap bdMap;

	private Handler handler;
	private int activatesAction = 1;
	private GeoFenceClient fenceClient;
	private BroadcastReceiver mGeoFenceReceiver;
	/**
	 * Drawn overlay per fence id, the only data the containment checks read. Key
	 * "dy_geofence_baidu" is the city boundary, keys starting with "forbidden" are restricted
	 * areas, and any other key is an item id from the listTccAndFwq endpoint.
	 */
	private HashMap<String, Polygon> hashMap;// 绘图并显示
	private HashMap<String, PolygonOptions> polygonOptionMap;//禁行区域 绘图并显示
	/**
	 * Key of the last fence for which isInRestArea sent a detail request; it starts empty, so the
	 * first containing fence always triggers a request.
	 */
	private String customId="";
	// 东营市电子围栏polygonOptions
	private PolygonOptions dyplOptions;

	public BaiduWhpysGeoFence(Context _context, BaiduMap _bdMap) {
		context = _context;
		bdMap = _bdMap;
		LocationClient.setAgreePrivacy(true);
		fenceClient = new GeoFenceClient(context);
		hashMap = new HashMap<String, Polygon>();
		polygonOptionMap = new HashMap<String, PolygonOptions>();
		// initReceiver must run before initGeoFence, which registers the receiver field, and
		// initHandler before loadDate, because creation callbacks post to handler.
		initReceiver();
		initHandler();
		initGeoFence();
		loadDate();

	}
	private void loadDate() {
		// Each fence appears on the map only when onGeoFenceCreateFinished draws it, so drawing
		// order follows those callbacks rather than this call order.
		getDyGeoFence();// 先获取东营电子围栏
		getGeoFenceList();// 再获取其他
		getForbiddenArea();// 最后获取禁行区域

	}
	private void initGeoFence() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(GEOFENCE_BROADCAST_ACTION);
		// Stays registered on this context until unregisterReceiver is called.
		context.registerReceiver(mGeoFenceReceiver, filter);

		// 设置广播
		fenceClient.createPendingIntent(GEOFENCE_BROADCAST_ACTION);
		// 设置回调监听
		fenceClient.setGeoFenceListener(this);
		// 设置希望侦测的围栏触发行为
		fenceClient.setActivateAction(3);
	}
	private void initReceiver() {
		mGeoFenceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if (action.equals(GEOFENCE_BROADCAST_ACTION)) {
					Bundle bundle = intent.getExtras();
					bundle.getString("2");
					bundle.getString("1");
					// 获取在电子围栏中的状态
					int status = bundle.getInt("3");
					StringBuffer buffer = new StringBuffer();
					switch (status) {
						case 18:
							// 定位失败提示
							buffer.append("定位失败");
							break;
						case 15:
							buffer.append("进入围栏 ");
							break;
						case 16:
							buffer.append("离开围栏 ");
							break;
						case 17:
							buffer.append("停留在围栏内 ");
							break;
						default:
							break;
					}
					String str = buffer.toString();
					Message msg = Message.obtain();
					msg.obj = str;
					msg.what = 2;
					handler.sendMessage(msg);

				}
			}
		};
	}
//获取东营电子围栏
private void getDyGeoFence() {

	OkHTTPManger.getInstance().getAsynRequireJson(cn.com.quamevia.util.Constants.SERVER + "/api/getBoundary", new WhpDataCallBack(context) {
		@Override
		public void requestSuccess(String result) {
			try {
				Log.e("东营市电子围栏","东营市电子围栏"+result);
				ArrayList<DPoint> pointList = new ArrayList<DPoint>();
				JSONObject jsonObject = new JSONObject(result);
				String all = jsonObject.getString("data");
				// data is one string of comma-separated points, each "longitude latitude"
				// separated by a space; "118.64 37.44,118.65 37.44" gives DPoint(37.44, 118.64)
				// then DPoint(37.44, 118.65). Any parse error drops the whole boundary and is only
				// logged.
				for (String ss : all.split(",")) {
					String[] points = ss.split(" ");
					double leng = Double.parseDouble(points[0]);
					double lat = Double.parseDouble(points[1]);
					pointList.add(new DPoint(lat, leng));
				}
				// This fixed id is how drawPolygon and isIndy recognise the city boundary.
				addPolygonFence("GCJ02", "dy_geofence_baidu", pointList);
			} catch (Exception e) {
				Log.e("东营市电子围栏获取失败","东营市电子围栏获取失败"+e.getMessage());
			}
		}
	});
}
	private void initHandler() {
		// Built with the no-argument constructor, so it handles messages on the Looper of the
		// thread that constructed this object. what=0 is a created fence, what=1 is a creation
		// failure whose code in arg1 is shown as a toast, and what=2 is a trigger status text.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String str = null;
				String customId = null;
				switch (msg.what) {
					case 0:
						StringBuffer sb = new StringBuffer();
						sb.append("添加围栏成功");
						customId = (String) msg.obj;
						Log.d("whpys", "whpys添加围栏 ************************");
						break;

					case 1:
						int errorCode = msg.arg1;
						ToastUtil.show(context, "whpys添加围栏失败 " + errorCode);
						break;
					case 2:
						str = (String) msg.obj;
						break;
					default:
						break;
				}
			}
		};

	}

	/**
	 * 添加围栏测试数据
	 */
	private void addPolygonFence(String coordinate, String customID) {
		ArrayList<DPoint> pointList = new ArrayList<DPoint>();
		pointList.add(new DPoint(37.444226, 118.644359));
		pointList.add(new DPoint(37.444226, 118.645561));
		pointList.add(new DPoint(37.442403, 118.645937));
		pointList.add(new DPoint(37.442326, 118.644338));

		fenceClient.addGeoFence(pointList, coordinate, customID);
	}


	public void addPolygonFence(String coordinate, String customID, ArrayList<DPoint> pointList) {
		try {
			// The result of this registration comes back in onGeoFenceCreateFinished, carrying the
			// same customID.
			fenceClient.addGeoFence(pointList, coordinate, customID);
		}catch (Exception e){
			Log.e("添加围栏失败","添加围栏失败"+customID+e.getMessage()+pointList.get(0).getLatitude()+pointList.get(0).getLongitude());
		}
	}

	public  Polygon drawPolygon(String customId, GeoFence fence) {
		// A fence without points returns null and leaves every map untouched.
		List<DPoint> dPoints = fence.getPoints();
		if (dPoints == null || dPoints.isEmpty()) {
			return null;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		PolygonOptions polygonOption = new PolygonOptions();
		for (DPoint dPoint : dPoints) {
			points.add(new LatLng(dPoint.getLatitude(), dPoint.getLongitude()));
		}
		polygonOption.points(points);
		polygonOption.stroke(new Stroke(10, Constants.STROKE_COLOR)).fillColor(Constants.FILL_COLOR);
		// The city boundary and forbidden areas also keep their options, exposed through
		// getDyplOptions and getForbiddenMap.
		if(customId.equals("dy_geofence_baidu"))
		{
			dyplOptions=polygonOption;
		}
		Polygon polygon = (Polygon) bdMap.addOverlay(polygonOption);
		// Keyed by id: a second fence under the same id replaces the earlier entry, so when one
		// creation callback delivers several fences, the checks see only the last one drawn.
		hashMap.put(customId, polygon);
		if(customId.startsWith("forbidden"))
		{
			polygonOptionMap.put(customId,polygonOption);
		}
		return polygon;
	}
//获取东营除开名下的其他电子围栏
	public void getGeoFenceList() {

		OkHTTPManger.getInstance().postAsynRequireJson(cn.com.quamevia.util.Constants.SERVER + "/api/listTccAndFwq","{}", new WhpDataCallBack(context) {
			@Override
			public void requestSuccess(String result) {
				try {
						Log.e("东营其他所有的电子围栏","东营其他所有的电子围栏"+result);
						JSONObject jsonObject = new JSONObject(result);
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							String id = jsonArray.getJSONObject(i).get("id").toString();
							String point = jsonArray.getJSONObject(i).get("dzwl").toString();
							// dzwl holds ';'-separated points, each "longitude,latitude";
							// "118.64,37.44;118.65,37.44" yields DPoint(37.44, 118.64) then
							// DPoint(37.44, 118.65). The item id becomes the fence id unchanged.
							String[] points = point.split(";");
							ArrayList<DPoint> pointList = new ArrayList<DPoint>();
							for (String ss : points) {
								String[] perPoint = ss.split(",");
								double leng = Double.parseDouble(perPoint[0]);
								double lat = Double.parseDouble(perPoint[1]);
								pointList.add(new DPoint(lat, leng));
							}
							addPolygonFence("GCJ02", id, pointList);
						}
				} catch (Exception e) {
					// One bad item aborts the loop: items before it are already registered, items
					// after it are not.
					sendMsg(0, "接口数据异常，解析失败");
					Log.e("获取除东营市的其他所有的电子围栏失败","获取除东营市的其他所有的电子围栏失败"+e.getMessage());
				}
			}
		});
	}

	//获取禁行区域
	public void getForbiddenArea() {
		OkHTTPManger.getInstance().postAsynRequireJson(cn.com.quamevia.util.Constants.SERVER + "/api/route/getJxq","{}", new WhpDataCallBack(context) {
			@Override
			public void requestSuccess(String result) {
				try {
					Log.e("东营禁行区电子围栏","东营禁行区电子围栏"+result);
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						// The "forbidden" prefix is how drawPolygon and isInForbiddenArea tell
						// restricted areas apart from the other fences.
						String id="forbidden"+jsonArray.getJSONObject(i).get("ID").toString();
						String point = jsonArray.getJSONObject(i).get("AREAZB").toString();
						String[] points = point.split(";");
						ArrayList<DPoint> pointList = new ArrayList<DPoint>();
						for (String ss : points) {
							String[] perPoint = ss.split(",");
							// Unlike the other two endpoints, latitude comes first, so
							// "37.44,118.64" gives DPoint(37.44, 118.64).
							double lat = Double.parseDouble(perPoint[0]);// 禁行区坐标为"纬度,经度"
							double leng = Double.parseDouble(perPoint[1]);
							pointList.add(new DPoint(lat, leng));
						}
						addPolygonFence("GCJ02", id, pointList);
					}
				} catch (Exception e) {
					sendMsg(0, "接口数据异常，解析失败");
					Log.e("获取东营禁行区电子围栏失败","获取东营禁行区电子围栏失败"+e.getMessage());
				}
			}
		});
	}
	/**
	 * 判断当前位置是否在东营市内
	 *
	 * @param lon 经度
	 * @param lat 纬度
	 * @return 是否在东营市内
	 */
	public boolean isIndy(double lon, double lat) {
		boolean isIndy = false;
		// Returns false until the boundary fence has been drawn, and again after removeGeoFence.
		// LatLng takes latitude first, hence the swapped argument order.
		Polygon polygon = getGeoFences().get("dy_geofence_baidu");
		if (polygon != null) {
			isIndy = SpatialRelationUtil.isPolygonContainsPoint(polygon.getPoints(), new LatLng(lat, lon));
		}
		return isIndy;
	}
	/**
	 * 判断当前位置是否在电子围栏内
	 *
	 * @param lon 经度
	 * @param lat 纬度
	 * @return 是否在电子围栏内
	 */
	public boolean isIngeofence(double lon, double lat) {
		boolean isIngeofence = false;
		// Only the city boundary is excluded, so a point inside a forbidden area also counts as
		// inside. The loop stops at the first containing polygon, and an empty map returns false.
		HashMap<String, Polygon> hashMap = getGeoFences();
		Polygon polygon = null;
		Set<String> keySet = hashMap.keySet();
		for (Object key : keySet) {
			String keystr = key.toString();
			if(keystr.equals("dy_geofence_baidu"))
			{
				continue;
			}
			polygon = hashMap.get(keystr);
			isIngeofence = SpatialRelationUtil.isPolygonContainsPoint(polygon.getPoints(), new LatLng(lat, lon));
			if (isIngeofence) {
				break;
			}
		}
		return isIngeofence;
	}

	/**
	 * 判断当前位置是否在禁行区域内
	 *
	 * @param lon 经度
	 * @param lat 纬度
	 * @return 是否在禁行区域内
	 */
	public boolean isInForbiddenArea(double lon, double lat) {
		boolean isInForbiddenArea = false;
		HashMap<String, Polygon> hashMap = getGeoFences();
		Polygon polygon = null;
		Set<String> keySet = hashMap.keySet();
		// Only forbidden-prefixed keys are tested, and any single hit ends the loop, so HashMap
		// iteration order does not change the result.
		for (Object key : keySet) {
			String keystr = key.toString();
			if(!keystr.startsWith("forbidden"))
			{
				continue;
			}
			polygon = hashMap.get(keystr);
			if (polygon != null) {
				isInForbiddenArea = SpatialRelationUtil.isPolygonContainsPoint(polygon.getPoints(), new LatLng(lat, lon));
			}
			if (isInForbiddenArea) {
				break;
			}
		}
		return isInForbiddenArea;
	}
	/**
	 * Gives no return value: for each non-boundary fence containing the location, it may request
	 * that fence's details, and any outcome is reported later through sendMsg from the response
	 * callback.
	 */
	public void isInRestArea(Context mContext, BDLocation location) {
		HashMap<String, Polygon> rangeMap = getGeoFences();
		Polygon polygon = null;
		Set<String> keySet = rangeMap.keySet();
		for (Object key : keySet) {
			String keystr = key.toString();
			if(keystr.equals("dy_geofence_baidu"))
			{
				continue;
			}
			polygon = rangeMap.get(keystr);
			if (SpatialRelationUtil.isPolygonContainsPoint(polygon.getPoints(), new LatLng(location.getLatitude(), location.getLongitude()))) {
				// customId changes only when a different fence contains the location. Repeated
				// fixes inside one fence, or a return to it with no other fence in between, send
				// no new request. When two fences contain the point, both are requested and
				// customId keeps the one met last.
				if(!keystr.equals(customId))//当前id不等于上次记录的id
				{  // 记录当前id，避免重复请求
					JSONObject object = new JSONObject();
					try {
						object.put("id", keystr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Recorded before the request is sent, so a failed or unparsable response is
					// not retried for the same fence.
					customId=keystr;
					OkHTTPManger.getInstance().postAsynRequireJson(cn.com.quamevia.util.Constants.SERVER + "/api/getTccOrFwqById", object.toString(), new WhpDataCallBack(mContext) {
						@Override
						public void requestSuccess(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								// Only the first item whose zc_kc_type is "2" posts its image_base
								// with code 1; items of other types post nothing.
								for (int i = 0; i < jsonArray.length(); i++) {
									//zc_kc_type 是否是交接班休息点  2是
									//image_base 入口照片base64
									String type = jsonArray.getJSONObject(i).get("zc_kc_type").toString();
									String img_base = jsonArray.getJSONObject(i).get("image_base").toString();
									if (type.equals("2")) {
										//进入交接班休息点
										sendMsg(1, img_base);
										break;
									}
								}
							} catch (Exception e) {
								sendMsg(0, "接口数据异常，解析失败");
							}
						}

					});
				}
			}
		}
	}

	public Handler getHandler() {
		return handler;
	}

	public void removeGeoFence() {
		// Only the local maps and the client's fences are cleared here. Afterwards every
		// containment check returns false until new fences are created.
		hashMap.clear();
		dyplOptions =null;
		polygonOptionMap.clear();
		fenceClient.removeGeoFence();
	}

	public HashMap<String, Polygon> getGeoFences() {
		// Returns the live map the checks read, not a copy; changes made by callers affect every
		// check.
		return hashMap;
	}
	public HashMap<String, PolygonOptions> getForbiddenMap() {
		return polygonOptionMap;
	}

	public PolygonOptions getDyplOptions() {
		return dyplOptions;
	}

	@Override
	public void onGeoFenceCreateFinished(List<GeoFence> geoFenceList, int errorCode, String customId) {

		Message msg = Message.obtain();
		// Only errorCode 7 draws the fences and posts what=0 with the id. Any other code posts
		// what=1 with the code in arg1, which the handler shows as a toast.
		if (errorCode == 7) {
			for (GeoFence geoFence : geoFenceList) {
				drawPolygon(customId, geoFence);
			}
			msg.obj = customId;
			msg.what = 0;
		} else {
			msg.arg1 = errorCode;
			msg.what = 1;
		}
		handler.sendMessage(msg);
	}
	public void unregisterReceiver(){
		// Pairs with the registration in initGeoFence. A second call without a new registration
		// throws IllegalArgumentException.
		context.unregisterReceiver(mGeoFenceReceiver);
	}
}
