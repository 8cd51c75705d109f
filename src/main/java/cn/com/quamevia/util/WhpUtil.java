/*
 * Every method is static and helps with map location work. getAddress takes a reverse-geocode
 * result, looks up the province by name through a blocking district search (getAdCode), and finds
 * the city code among its children (getCityCode). It then packs everything into a JSON string
 * through getLocationInfo. drawWhpLine puts the application's route lines on a map, and
 * isInWhpLine checks a navigation fix against the polylines it returns using an 80-metre
 * threshold. The rest set up location options, check running services, speak through navigation
 * TTS, reverse-geocode a point to an address, and format seconds and metres as Chinese text.
 */
package cn.com.quamevia.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import cn.com.quamevia.WhpApplication;

import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 规控工具
 */
public class WhpUtil {
	private Map<String, List<DistrictItem>> subDistrictMap = new HashMap<String, List<DistrictItem>>();
	private List<DistrictItem> cityList = new ArrayList<>();

	/**
	 * 获取上传的位置信息Json字符串.
	 */
	public static String getLocationInfo(HashMap<String, String> hashMap) {
		// Key order in the JSON follows HashMap iteration order, so it is not fixed.
		JSONObject jsonObject = new JSONObject();
		try {
			Set<String> set = hashMap.keySet();
			for (String key : set) {
				// With Android's org.json, putting a null value removes the key, so null address
				// parts are left out of the JSON rather than written as null.
				jsonObject.put(key, hashMap.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	/**
	 * 根据关键字获取区域信息（含下一级区域），查询失败时返回null
	 */
	public static DistrictItem getAdCode(Context context,String keyword) {
		// searchDistrict is the synchronous call, so this blocks on the network and belongs off
		// the main thread.
		DistrictSearch districtSearch = new DistrictSearch(context);
		DistrictSearchQuery searchQuery = new DistrictSearchQuery();
		searchQuery.setKeywords(keyword);
		searchQuery.setShowBoundary(false);
		// Asks for one level of child districts, which getCityCode later searches.
		searchQuery.setSubDistrict(1);
		districtSearch.setQuery(searchQuery);
		try {
			DistrictResult districtResult = districtSearch.searchDistrict();
			List<DistrictItem> districtItemList = districtResult.getDistrict();
			if(districtItemList != null && districtItemList.size() > 0){
				// Only the first match is used when the keyword matches several districts.
				return districtItemList.get(0);
			}
		} catch (AMapException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Compares names exactly against the district's direct children. The result is "" when there
	 * are no children or no match. city must be non-null.
	 */
	public static String getCityCode(DistrictItem district ,String city) {
		List<DistrictItem> districtItemList = district.getSubDistrict();
		if(districtItemList != null){
			int len = districtItemList.size();
			for(int i = 0 ; i < len ; i++){
				DistrictItem districtItem = districtItemList.get(i);
				if(city.equals(districtItem.getName())){
					return districtItem.getAdcode();
				}
			}
		}
		return "";
	}
	/**
	 * 获取地址信息.
	 * @param regeocodeAddress 逆地理编码结果
	 * @param latitude 纬度
	 * @param longitude 经度
	 */
	public static String getAddress(Context context,
			RegeocodeAddress regeocodeAddress, String latitude,
			String longitude) {
		DistrictItem district = getAdCode(context, regeocodeAddress.getProvince());
		HashMap<String, String> locationMap = new HashMap<String, String>();
		locationMap.put("latitude", latitude);
		locationMap.put("longitude", longitude);
		locationMap.put("country", regeocodeAddress.getCountry());
		locationMap.put("province", regeocodeAddress.getProvince());
		locationMap.put("city", regeocodeAddress.getCity());
		locationMap.put("district", regeocodeAddress.getDistrict());
		// Concatenating with "" turns a null street into the text "null", so the key is kept. A
		// null streetnum is dropped instead.
		locationMap.put("street", regeocodeAddress.getStreetNumber()
				.getStreet() + "");
		locationMap.put("streetnum", regeocodeAddress.getStreetNumber()
				.getNumber());
		locationMap.put("address", regeocodeAddress.getFormatAddress());
		// A failed province lookup returns null; the province and city codes are then "".
		locationMap.put("provicecode", district == null ? "" : district.getAdcode());
		locationMap.put("districtcode", regeocodeAddress.getAdCode());
		locationMap.put("citycode", district == null ? "" : WhpUtil.getCityCode(district, regeocodeAddress.getCity()));
		return getLocationInfo(locationMap);
	}

	public static Polygon getPolygon(Context context, List<LatLng> polygonList) {
		// The MapView is created only to get an AMap to host the polygon and is not added to any
		// layout.
		MapView mapView = new MapView(context);
		AMap aMap = mapView.getMap();
		PolygonOptions polygonOptions = new PolygonOptions();
		for (LatLng latLng : polygonList) {
			polygonOptions.add(latLng);
		}
		polygonOptions.visible(false);// 不显示
		return aMap.addPolygon(polygonOptions);
	}

	public static AMapLocationClientOption getLocationOption(
			int locationIntervalTime, boolean single) {
		AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
		aMapLocationClientOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
		aMapLocationClientOption.setHttpTimeOut(30000);
		// The interval is given in seconds and converted to milliseconds, so 5 becomes 5000 ms.
		aMapLocationClientOption.setInterval(locationIntervalTime * 1000);
		aMapLocationClientOption.setNeedAddress(true);
		aMapLocationClientOption.setOnceLocation(single);
		aMapLocationClientOption.setOnceLocationLatest(false);
		aMapLocationClientOption.setLocationCacheEnable(true);
		return aMapLocationClientOption;
	}

	/**
	 * Compares the fully qualified class name against at most 40 running services reported by
	 * ActivityManager. A service outside those 40 reads as not running.
	 */
	public static boolean isServiceWork(Context mContext, String serviceName) {
		boolean isWork = false;
		ActivityManager myManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> runningService = myManager
				.getRunningServices(40);
		if (runningService.size() <= 0) {
			return false;
		}
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName()
					.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
	
	/**
	 * Draws both line sets from the application 20 px wide at z-index 0.
	 */
	public static List<Polyline> drawWhpLine(WhpApplication myappApplication, AMap aMap) {
		List<Polyline> polylineList = new ArrayList<>();
		Polyline polyline;
		for(PolylineOptions lineoption : myappApplication.getWhpLines()){
			polyline = aMap.addPolyline(new PolylineOptions()
			.addAll(lineoption.getPoints()).width(20)
			.color(Constants.DRAW_LINES_COLOR));
			polyline.setZIndex(0);
			polylineList.add(polyline);
		}
		// These lines are drawn in a different colour and are not added to the returned list, so
		// isInWhpLine, given this list, only checks the first set.
		for(PolylineOptions lineoption : myappApplication.getWhpKdxLines()){
			polyline = aMap.addPolyline(new PolylineOptions()
			.addAll(lineoption.getPoints()).width(20)
			.color(Constants.DRAW_LINE_COLOR));
			polyline.setZIndex(0);
		}
		return polylineList;
	}
	/**
	 * 播放语音.
	 * 
	 * @param aMapNavi
	 * @param info
	 */
	public static void playText(AMapNavi aMapNavi, String info) {
		// Stops any current speech, then queues info and starts speaking. A null navigator does
		// nothing.
		if (null != aMapNavi) {
			aMapNavi.stopSpeak();
			aMapNavi.playTTS(info, true);
			aMapNavi.startSpeak();
		}
	}

	/**
	 * 判断位置是否在任一线路80米范围内.
	 */
	public static boolean isInWhpLine(AMapNaviLocation aMapNaviLocation, List<Polyline> polylineList) {
		try {
			// Any exception in this block, such as a null location or coordinate, makes the method
			// return false.
			LatLng location = new LatLng(aMapNaviLocation.getCoord()
					.getLatitude(), aMapNaviLocation.getCoord().getLongitude());
			int size = polylineList.size();
			for(int i = 0 ; i < size; i++){
				Polyline polyLine = polylineList.get(i);
				if (null != polyLine) {
					// Finds the point on the line closest to the fix, then measures the
					// straight-line distance to it in metres.
					LatLng nearLatLng = polyLine.getNearestLatLng(location);
					float distance = AMapUtils.calculateLineDistance(location, nearLatLng);
					if (distance <= 80) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		} 
		return false;
	}
	/**
	 * 获取本地街道.
	 */
	public static String getSteet(Context context, double latitude,
			double longitude) {
		// 反地理编码
		GeocodeSearch geocoderSearch = new GeocodeSearch(context);
		LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
		// Searches within 100 metres of the point, with coordinates given in AMap's own system.
		// getFromLocation blocks. An AMapException leaves the result as "".
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100f, GeocodeSearch.AMAP);
		String address = "";
		RegeocodeAddress regeocodeAddress;
		try {
			regeocodeAddress = geocoderSearch.getFromLocation(query);
			address = regeocodeAddress.getFormatAddress();
		} catch (AMapException e) {
		}
		return address;
	}
	public static String getHoursMinuteFromSecnds(int seconds) {
		try {
			// Leftover seconds are dropped. For example, 3725 gives hour 1 and minute 2, so
			// "1小时2分钟". 3600 gives "1小时", and 59 gives "0分钟".
			int hour = seconds/60/60;
			int minute = seconds/60%60;
			if (hour == 0) {
				return minute + "分钟";
			} else if (minute == 0) {
				return hour + "小时";
			}
			return hour + "小时" + minute + "分钟";
		} catch (Exception e) {
			return "";
		}
	}
	public static String getKmFromMetre(int metre) {
		try {
			// For example, 12345 gives "12公里345米", 2000 gives "2公里", and 0 gives "0米".
			int km = metre/1000;
			int metr = metre%1000;
			if (km == 0) {
				return metr + "米";
			} else if (metr == 0) {
				return km + "公里";
			}
			return km + "公里" + metr + "米";
		} catch (Exception e) {
			return "";
		}
	}
}
