/*
 * Takes one Baidu location fix and returns it to the caller as a JSON string of text fields. The
 * client starts in onCreate. The first GPS or network fix stops it, builds the JSON including area
 * codes derived from the address, sets RESULT_OK and finishes. A setup failure returns
 * RESULT_CANCELED, and onDestroy stops a client that is still running.
 */
package cn.com.evronia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.evronia.util.AdcodeUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取一次百度定位，以 "locationData" 返回（与 LocationPlugin 相同的 JSON）
 */
public class LocationBaiDuActivity extends Activity implements BDLocationListener {
    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Privacy consent is set before the LocationClient is constructed, as the location SDK
            // requires.
            LocationClient.setAgreePrivacy(true);
            locationClient = new LocationClient(getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            option.setCoorType("bd09ll");
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            locationClient.setLocOption(option);
            locationClient.registerLocationListener(this);
            locationClient.start();
        } catch (Exception e) {
            Log.e("LocationBaiDuActivity", "定位初始化失败", e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Fixes of any other type are skipped so the client keeps waiting; isFinishing blocks a
        // second result once one has been set.
        if (location == null || isFinishing() || (location.getLocType() != BDLocation.TypeGpsLocation
                && location.getLocType() != BDLocation.TypeNetWorkLocation)) {
            return;
        }
        // Stopped before the result is built so no further fixes arrive while the activity
        // finishes.
        stopLocation();
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", location.getLatitude() + "");
            json.put("longitude", location.getLongitude() + "");
            json.put("localtype", location.getLocType() + "");
            json.put("country", text(location.getCountry()));
            json.put("province", text(location.getProvince()));
            json.put("city", text(location.getCity()));
            json.put("district", text(location.getDistrict()));
            json.put("street", text(location.getStreet()));
            json.put("address", text(location.getAddrStr()));
            // 地址中东营区县的编码，省、市编码由它得出
            String districtCode = AdcodeUtil.getAdcodeBySsqx(location.getAddrStr());
            // Example: an address containing "垦利" gives district 370505, province 370000 and city
            // 370500; an address without a listed county leaves all three codes empty.
            boolean known = !districtCode.isEmpty();
            json.put("provicecode", known ? districtCode.substring(0, 2) + "0000" : "");
            json.put("districtcode", districtCode);
            json.put("citycode", known ? districtCode.substring(0, 4) + "00" : "");
        } catch (JSONException e) {
            // On a JSON error, the fields put so far are still returned with RESULT_OK.
            Log.e("LocationBaiDuActivity", "定位结果转换失败", e);
        }
        Intent data = new Intent();
        data.putExtra("locationData", json.toString());
        setResult(RESULT_OK, data);
        finish();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Nulls the client so later calls, including the one in onDestroy, do nothing.
     */
    private void stopLocation() {
        if (locationClient != null) {
            locationClient.stop();
            locationClient.unRegisterLocationListener(this);
            locationClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopLocation();
        super.onDestroy();
    }
}
