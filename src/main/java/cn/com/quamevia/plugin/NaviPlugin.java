/*
 * Handles the "navi" action by locating the device and then opening a route or navigation screen.
 * execute shows a loading dialog, starts a fresh location client and stores the arguments.
 * onLocationChanged later reads eight strings from those arguments and checks the position against
 * the application's geofence. whpNavi then starts the chosen activity with the strings as extras
 * and closes the dialog. A successful launch sends no result to the callback; only failures reach
 * callbackContext.error.
 */
package cn.com.quamevia.plugin;

import android.app.Dialog;
import android.content.Intent;

import cn.com.quamevia.WhpApplication;
import cn.com.quamevia.WhpNaviActivity;
import cn.com.quamevia.WhpRouteActivity;
import cn.com.quamevia.WhpysGeoFence;
import cn.com.quamevia.util.LoadingUtil;
import cn.com.quamevia.util.ToastUtil;
import cn.com.quamevia.util.WhpUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NaviPlugin extends CordovaPlugin implements AMapLocationListener {
	private CallbackContext callbackContext;
	/**
	 * Opened in execute and closed on every outcome of the fix: after launch, after a caught
	 * exception, or on a location error.
	 */
	private Dialog dialog;
	private WhpApplication whpApplication;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption = null;
	/**
	 * Kept from execute until the fix arrives, because the listener has no other access to the
	 * call's arguments.
	 */
	private JSONArray args;
	
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		// Only one element is required, yet eight indexes are read later; a shorter array makes
		// getString throw, and the catch then closes the loading dialog and answers an error.
		if (action.equals("navi")&&args.length()>0) {
			dialog=LoadingUtil.createLoadingDialog(this.cordova.getContext(),"加载中...");
			//销毁上次的定位
			if(null != mlocationClient){
				mlocationClient.onDestroy();
			}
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
	/**
	 * The navigation activity opens only when isInJxq is true. The caller sets that only inside
	 * the isIndy area, so outside it the route activity always opens.
	 */
	private void whpNavi(String departure,String destination,String babh,String cph,String sfz,String sbrxm,String sbrid,String balx,boolean isIndy,boolean isInJxq){
		Intent intent=new Intent(cordova.getActivity(),WhpRouteActivity.class);
		if(isInJxq){
			intent=new Intent(cordova.getActivity(),WhpNaviActivity.class);
		}
		intent.putExtra("isIndy",isIndy);
		intent.putExtra("departure",departure);//出发地
		intent.putExtra("destination",destination);//目的地
		intent.putExtra("babh",babh);						
		intent.putExtra("cph",cph);							
		intent.putExtra("sfz",sfz);							
		intent.putExtra("sbrxm",sbrxm);							
		intent.putExtra("sbrid",sbrid);							
		intent.putExtra("balx",balx);
		cordova.getActivity().startActivity(intent);	
		// The dialog closes after startActivity returns. An exception from startActivity lands in
		// the caller's catch, which closes it there instead.
		LoadingUtil.closeDialog(dialog);		
	}
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            	try {
    				String departure=args.getString(0);//出发地
    				String destination=args.getString(1);//目的地
    				String babh=args.getString(2);//备案编号
    				String cph=args.getString(3);//车牌号
    				String sfz=args.getString(4);//司机身份证号
    				String sbrxm=args.getString(5);//司机姓名
    				String sbrid=args.getString(6);//司机ID
    				String balx=args.getString(7);//备案类型
    				whpApplication=(WhpApplication)cordova.getActivity() .getApplication();
    				WhpysGeoFence whpysGeoFence=whpApplication.getWhpysGeoFence();
    				// Both geofence checks take longitude first, the reverse of the latitude-first
    				// order used for the fix elsewhere.
    				boolean isIndy=whpysGeoFence.isIndy(aMapLocation.getLongitude(), aMapLocation.getLatitude());

            	    boolean isInJxq=false;
            	    // The forbidden-area check runs only inside the first area; otherwise isInJxq
            	    // stays false.
            	    if(isIndy){
            	    	isInJxq=whpysGeoFence.isInForbiddenArea(aMapLocation.getLongitude(), aMapLocation.getLatitude());
            	    }
                    whpNavi(departure,destination,babh,cph,sfz,sbrxm,sbrid,balx,isIndy,isInJxq);
				} catch (Exception e) {
					e.printStackTrace();
					LoadingUtil.closeDialog(dialog);
					callbackContext.error(e.getMessage());
				}  
                //取得定位信息后停止定位
                if(null != mlocationClient){
                	mlocationClient.stopLocation();
                }
			} else {
                //定位失败
				ToastUtil.show(cordova.getActivity(),"定位失败");
				LoadingUtil.closeDialog(dialog);
				if(null != mlocationClient){
					mlocationClient.stopLocation();
				}
				callbackContext.error(aMapLocation.getErrorInfo());
            }
		}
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
