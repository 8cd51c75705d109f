/*
 * Answers the "curLocatioon" action with a single location fix. execute replaces the AMap location
 * client, sets its options and starts locating, with this object as the listener. The SDK then
 * calls onLocationChanged, which builds a location string and answers the stored callback with
 * success or error. That string comes from the fix's own address fields, or from a reverse-geocode
 * lookup when the fix has no ad code. onDestroy releases the client, and the next execute creates
 * a new one.
 */
package cn.com.quamevia.plugin;

import android.util.Log;

import cn.com.quamevia.util.LngLonUtil;
import cn.com.quamevia.util.WhpUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LocationPlugin extends CordovaPlugin implements AMapLocationListener {
	/**
	 * Overwritten on every execute and read by the listener, so a second request made before the
	 * first fix arrives takes over the answer.
	 */
	CallbackContext callbackContext;	
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption = null;
	
	public boolean execute(String action,JSONArray args,final CallbackContext callbackContext) throws JSONException{
		this.callbackContext = callbackContext;
		if(action.equals("curLocatioon")){
			// A new client is made on each call; the previous one is destroyed first.
			if(null != mlocationClient){
				mlocationClient.onDestroy();
			}
			mlocationClient = new AMapLocationClient(this.cordova.getContext());
			mLocationOption=WhpUtil.getLocationOption(2, true);		
			mlocationClient.setLocationListener(this);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
			return true;
		}
		// Returning false tells Cordova the action is unknown, so any other action name is
		// rejected.
		return false;
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// A null fix is neither answered nor stopped, and the client keeps running.
		if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
               // Stays empty if reverse geocoding throws; the caller then gets an error.
               String locationInfo="";
               HashMap<String,String> location =new HashMap<String,String>();
               // A non-empty ad code selects the branch that reads address fields straight from
               // the fix. A null or empty one falls back to reverse geocoding the raw coordinates.
               if(aMapLocation.getAdCode() != null && !aMapLocation.getAdCode().equals("")) {
            	 //gcj-02 坐标系转百度坐标系   
            	double [] lnglat=LngLonUtil.gcj02_To_Bd09(aMapLocation.getLatitude(), aMapLocation.getLongitude()); 
            	// Index 0 is stored as latitude and index 1 as longitude, matching the order in
            	// which the converter received them.
            	location.put("latitude",lnglat[0]+""); //维度
   				location.put("longitude",lnglat[1]+""); //经度
	               //可在其中解析amapLocation获取相应内容。
	               location.put("localtype",aMapLocation.getLocationType()+""); //获取当前定位结果来源，如网络定位结果，详见定位类型表
	               location.put("country",aMapLocation.getCountry()); //国家信息
	               location.put("province",aMapLocation.getProvince()); //省信息
	               location.put("city",aMapLocation.getCity()); //城市信息
	               location.put("district",aMapLocation.getDistrict()); //城区信息
	               location.put("street",aMapLocation.getStreet()); //街道信息
	               location.put("streetnum",aMapLocation.getStreetNum()); //街道门牌号信息
	               location.put("address",aMapLocation.getAddress());//地址
	               // The province is looked up by name through WhpUtil. When that gives null, both
	               // the province and city codes become empty strings, while the district code
	               // still comes from the fix.
	               DistrictItem districtItem=WhpUtil.getAdCode(cordova.getContext(),aMapLocation.getProvince());
	               location.put("provicecode",districtItem == null ? "" : districtItem.getAdcode()); //省级行政编码
	               location.put("districtcode",aMapLocation.getAdCode()); //区级行政编码
	               String cityCode=districtItem == null ? "" : WhpUtil.getCityCode(districtItem,aMapLocation.getCity());
	               location.put("citycode",cityCode);
	               // WhpUtil turns the map into the string sent to JavaScript. An empty result
	               // leads to the error answer below, just as a failed lookup does.
	               locationInfo=WhpUtil.getLocationInfo(location);
               }else{
               	GeocodeSearch geocodeSearch = new GeocodeSearch(cordova.getContext());
           		//latLonType 表示传入的经纬度类型为百度，还是国测局经纬度，默认国测局经纬度，可不传入。GeocodeSearch.GPS表示传入的为GPS原始经纬度，未进行加密处理.
           		//radius 查询范围，单位：米。
           		LatLonPoint regeoPoint = new LatLonPoint(aMapLocation.getLatitude(),aMapLocation.getLongitude());
           		//AMAP表示授权是高德，BAIDU表示授权是百度。
           		RegeocodeQuery regeocodeQuery = new RegeocodeQuery(regeoPoint, 200, GeocodeSearch.AMAP);
           		try {
					// A blocking lookup within a 200 m radius of the unconverted coordinates.
					RegeocodeAddress rs=geocodeSearch.getFromLocation(regeocodeQuery);
					// The query uses the raw coordinates, but the answer carries the converted
					// ones, the same as the other branch.
					double [] lnglat=LngLonUtil.gcj02_To_Bd09(aMapLocation.getLatitude(), aMapLocation.getLongitude());
					locationInfo=WhpUtil.getAddress(cordova.getContext(),rs,lnglat[0]+"",lnglat[1]+"");
				} catch (AMapException e) {
					e.printStackTrace();
				}           		
               }
               // Stopping right after the answer makes this a one-shot fix; a location error is answered
               // and stopped as well.
               if(locationInfo.equals("")){
            	   this.callbackContext.error("逆地理编码失败");
               }else{
            	   this.callbackContext.success(locationInfo);
               }
               //取得定位信息后停止定位
               if(null != mlocationClient){
            	mlocationClient.stopLocation();
   			   }
            } else {
                //定位失败
            	Log.d("location", " error******************");
                Log.e("AmapError","location Error, ErrCode:"
                    + aMapLocation.getErrorCode() + ", errInfo:"
                    + aMapLocation.getErrorInfo());
                // The SDK's error text is passed to JavaScript unchanged.
                this.callbackContext.error(aMapLocation.getErrorInfo());
                if(null != mlocationClient){
                	mlocationClient.stopLocation();
                }
            }
        }
	}
	//销毁定位 
	public void onDestroy() {
	    // The null check makes repeated onDestroy calls harmless. Clearing both fields leaves
	    // nothing for the next execute to destroy.
	    if(null != mlocationClient){
			mlocationClient.onDestroy();
			mlocationClient = null;
			mLocationOption = null;
	    }
	}
}
