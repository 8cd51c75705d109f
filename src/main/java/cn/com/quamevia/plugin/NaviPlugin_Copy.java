/*
 * Locates the device once for the "navi" action and then opens MapRoute with the call's eight
 * string arguments and a geofence flag. execute creates and starts a location client, shows a
 * loading dialog and stores the arguments for the listener. onLocationChanged closes the dialog
 * for any non-null fix, reads the arguments, tests the position with the application's isIndy
 * check and starts the activity. Exceptions and location errors are only logged, and the callback
 * never receives a result. A separate helper returns a fixed four-point polygon as a list of
 * LatLng.
 */
package cn.com.quamevia.plugin;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import cn.com.quamevia.MapRoute;
import cn.com.quamevia.WhpApplication;
import cn.com.quamevia.WhpysGeoFence;
import cn.com.quamevia.util.LoadingUtil;
import cn.com.quamevia.util.WhpUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NaviPlugin_Copy extends CordovaPlugin implements AMapLocationListener {
	CallbackContext callbackContext;	
	private Dialog dialog;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption = null;
	/**
	 * Read by onLocationChanged, which has no other access to the arguments of the execute call.
	 */
	private JSONArray args;
	
	public boolean execute(String action,JSONArray args,final CallbackContext callbackContext) throws JSONException{
		this.callbackContext = callbackContext;
		if(action.equals("navi")&&args.length()>0){
			dialog=LoadingUtil.createLoadingDialog(this.cordova.getContext(),"加载中...");
			mlocationClient = new AMapLocationClient(this.cordova.getContext());				
			mLocationOption = WhpUtil.getLocationOption(2, true);
			mlocationClient.setLocationListener(this);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
			this.args=args;
			return true;
		}
		return false;
	}
	private void whpNavi(String departure,String destination,String babb,String cph,String sfz,String sbrxm,String sbrid,String balx,boolean isContains){
		// MapRoute is started whatever the flag is, so isContains reaches the activity only as an
		// extra.
		Intent intent=new Intent(cordova.getActivity(),MapRoute.class);
		if(!isContains){
			intent=new Intent(cordova.getActivity(),MapRoute.class);
		}
		intent.putExtra("isContains",isContains);
		intent.putExtra("departure",departure);//出发地
		intent.putExtra("destination",destination);//目的地
		intent.putExtra("babh",babb);						
		intent.putExtra("cph",cph);							
		intent.putExtra("sfz",sfz);							
		intent.putExtra("sbrxm",sbrxm);							
		intent.putExtra("sbrid",sbrid);							
		intent.putExtra("balx",balx);
		cordova.getActivity().startActivity(intent); 
	}
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (aMapLocation != null) {
			// Closed before the error code is checked, so the dialog goes away on failure as well.
			LoadingUtil.closeDialog(dialog);	
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            	try {
    				String departure=args.getString(0);//出发地
    				String destination=args.getString(1);//目的地
    				String babb=args.getString(2);//备案编号
    				String cph=args.getString(3);//车牌号
    				String sfz=args.getString(4);//司机身份证号
    				String sbrxm=args.getString(5);//司机姓名
    				String sbrid=args.getString(6);//司机ID
    				String balx=args.getString(7);//备案类型
    				WhpApplication whpApplication=(WhpApplication)cordova.getActivity() .getApplication();
    				WhpysGeoFence whpysGeoFence=whpApplication.getWhpysGeoFence();
    				// The isIndy result becomes isContains. Longitude is passed first here, unlike
    				// the LatLng order used below.
    				boolean isContains=whpysGeoFence.isIndy(aMapLocation.getLongitude(), aMapLocation.getLatitude());
                    whpNavi(departure,destination,babb,cph,sfz,sbrxm,sbrid,balx,isContains);
    				
				} catch (Exception e) {
					// Only printed: JavaScript gets no error here, and the client is still stopped
					// below.
					e.printStackTrace();
				}  
                //取得定位信息后停止定位
                if(null != mlocationClient){
                	mlocationClient.stopLocation();
                }
               
			} else {
				
                //定位失败
            	Log.d("location", " error******************");
                // The failure path only logs and leaves the client running, since stopLocation is
                // called only on success.
                Log.e("AmapError","location Error, ErrCode:"
                    + aMapLocation.getErrorCode() + ", errInfo:"
                    + aMapLocation.getErrorInfo());
            }
		}
	}
	/**
	 * A new list is built on each call, holding four vertices in this order. Successive points,
	 * and the last back to the first, form the polygon's edges.
	 */
	private List<LatLng> addPolygonFence(){						
		// 定义一个多边形围栏，LatLng 先纬度后经度，顺序不能错
		List<LatLng> list = new ArrayList<LatLng>();
		list.add(new LatLng(37.444226,118.644359));
		list.add(new LatLng(37.444226,118.645561));
		list.add(new LatLng(37.442403,118.645937));
		list.add(new LatLng(37.442326,118.644338));
		return list;
	}
	//销毁定位 
	public void onDestroy() {
	    if(null != mlocationClient){
			mlocationClient.onDestroy();
			mlocationClient = null;
			mLocationOption = null;
	    }
	}
}
