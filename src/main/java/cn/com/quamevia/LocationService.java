/*
 * Background service that uploads each successful location fix and watches for the vehicle
 * standing still too long. bah, idcard, carnumber, whplx_id and balx arrive as onStartCommand
 * extras and are attached to the uploads. The first fix only seeds a reference point and time.
 * Later fixes outside the application's shared geofence are compared with that reference: 10
 * minutes within 50 m triggers a spoken warning with a penalty record, at most once while the
 * isWztc_yj flag stays set. When the isWztc_bj flag is set and balx is "1", it also triggers a
 * stop alarm. State is shared with the app through SpHandle flags and the application's navigation
 * instance and geofence.
 */
package cn.com.quamevia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.com.quamevia.db.SpHandle;
import cn.com.evronia.baidudb.WhpHttpRequest;
import cn.com.quamevia.util.DateUtils;
import cn.com.quamevia.util.ToastUtil;
import cn.com.quamevia.util.WhpUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements AMapLocationListener {

    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Reference fix and time. They are reset whenever the vehicle moves 50 m or more, or when a
     * stop is detected.
     */
    private AMapLocation aMapLocation_pre = null;
    private Date currentDate;

    private String bah = "";
    private String idcard = "";
    private String carnumber = "";
    private String whplx_id = "";
    private String balx = "";

    private Context context;
    private SpHandle spHandle;
    private AMapNavi mAMapNavi;
    private WhpysGeoFence whpysGeoFence;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means this service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        spHandle = new SpHandle(this);
        WhpApplication whpApplication = (WhpApplication) getApplication();
        mAMapNavi = whpApplication.getAMapNavi();

        whpysGeoFence = whpApplication.getWhpysGeoFence();

        // Turns on built-in voice so WhpUtil.playText warnings are spoken aloud.
        mAMapNavi.setUseInnerVoice(true, true);

        mlocationClient = new AMapLocationClient(this);
        mLocationOption = WhpUtil.getLocationOption(20, false);

        mlocationClient.setLocationListener(this);
        mlocationClient.setLocationOption(mLocationOption);
        // From here fixes are delivered to onLocationChanged until onDestroy releases the client.
        mlocationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                // Every successful fix is uploaded before any stop check, including fixes inside
                // the geofence.
                saveGpsInfo(aMapLocation);
                if(aMapLocation_pre != null && currentDate != null) {
                    // Inside the geofence no stop is checked and the reference is left alone, so
                    // the timing continues from the earlier reference once the vehicle leaves.
                    if(whpysGeoFence.isIngeofence(aMapLocation.getLongitude(), aMapLocation.getLatitude())) {
                        return;
                    }
                    // isWztcYj moves the reference when it fires or when the vehicle has moved, so
                    // it must be called only once per fix.
                    boolean tingche_yj = isWztcYj(aMapLocation);

                    boolean isleave = spHandle.getIsLeave().equals("true");

                    boolean iswztc_yj = spHandle.getValue("isWztc_yj").equals("true");

                    boolean iswztc_bj = spHandle.getValue("isWztc_bj").equals("true");

                    // The warning needs a detected stop, isLeave not "true", and no earlier
                    // warning recorded in isWztc_yj.
                    if(tingche_yj && (!isleave) && (!iswztc_yj)){
                        wztcYj(aMapLocation);
                    }

                    // isWztcYj 刚重置了参考点和时间，停车 10 分钟已满足报警条件
                    if(tingche_yj && iswztc_bj && balx.equals("1")){
                        wztcBj(aMapLocation);
                    }

                }else{
                    // The first successful fix only sets the reference. No stop can be detected
                    // until a later fix arrives.
                    aMapLocation_pre = aMapLocation;
                    currentDate = new Date();
                }
            }else{
                // Failed fixes are only logged. They are not uploaded and the reference stays
                // unchanged.
                Log.e("AmapError", "location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo());
            }
        }
    }

    public void wztcYj(AMapLocation aMapLocation){
        // The sentence is repeated three times so one call speaks it three times.
        WhpUtil.playText(mAMapNavi, "停车时间超过10分钟，请尽快离开! " +
                "停车时间超过10分钟，请尽快离开! " +
                "停车时间超过10分钟，请尽快离开! ");

        //保存报警记录，用于扣分
        Map params = new HashMap<>();
        params.put("whplx_id", whplx_id);
        params.put("babh", bah);
        params.put("barsfz", idcard);
        params.put("cph", carnumber);
        params.put("bjbm", "TCBJ" );
        params.put("bjmc", "停车报警" );
        params.put("addorsub", "sub" );
        params.put("tzsm", "扣分" );
        params.put("bz", "停车超过十分钟" );
        params.put("jd", aMapLocation.getLongitude() + "");
        params.put("wd", aMapLocation.getLatitude() + "");
        params.put("bjwz", aMapLocation.getAddress()+ "");
        WhpHttpRequest.phAlarm(context, cn.com.quamevia.util.Constants.SERVER + "/api/bjjl/addBjjlAndTzjf", params);

        // Persisting this flag blocks further warnings on later stops; nothing in this service
        // clears it.
        spHandle.saveValue("isWztc_yj", "true");
    }

    public void wztcBj(AMapLocation location){
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("vehiclename", carnumber);
            jobj.put("speed", location.getSpeed());
            jobj.put("longitude", location.getLongitude() + "");
            jobj.put("latitude", location.getLatitude() + "");
            jobj.put("direction", location.getBearing() + "");
            // gpstime is the fix's own timestamp, while sm_time is the device clock at the moment
            // of sending.
            jobj.put("gpstime", DateUtils.timeStamp2Date(location.getTime(), null));
            jobj.put("sm_time", DateUtils.getDateStr(new Date(),null));
            jobj.put("address", location.getStreet());
        } catch (JSONException e) {
        }
        //保存报警记录
        try {
            // A JSONException above is swallowed, so a partly filled object can still be posted
            // here.
            WhpHttpRequest.postJsonData(context, cn.com.quamevia.util.Constants.SERVER + "/api/bjjl/insertZzwt", jobj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (null != mlocationClient) {
            // Releases the location client. A new service instance builds a fresh one in onCreate.
            mlocationClient.onDestroy();
            mlocationClient = null;
            mLocationOption = null;
        }
    }

    private void saveGpsInfo(AMapLocation location){
        // This local variable hides the currentDate field, so uploading never touches the stop
        // timer.
        String currentDate = DateUtils.getDateStr(new Date(),"");
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("bah", bah);
            jobj.put("cph", carnumber);
            jobj.put("longitude", location.getLongitude() + "");
            jobj.put("latitude", location.getLatitude() + "");
            jobj.put("speed", location.getSpeed() + "");
            jobj.put("direction", location.getBearing() + "");
            jobj.put("sj", currentDate);
            jobj.put("sfz", idcard);
            jobj.put("address", location.getStreet());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WhpHttpRequest.postJsonData(context, cn.com.quamevia.util.Constants.SERVER + "/api/saveGps", jobj.toString());
    }

    public boolean isWztcYj(AMapLocation aMapLocation){
        boolean stoppedTooLong = false;
        // Straight-line distance in metres between the reference and the new fix. Example: a fix
        // 30 m away, 12 minutes after the reference, gives diff 12 and returns true, and the
        // reference resets to now, so another stop needs a further 10 minutes. A fix 80 m away
        // resets the reference and returns false.
        float distance = AMapUtils.calculateLineDistance(new LatLng(aMapLocation_pre.getLatitude(), aMapLocation_pre.getLongitude()),
                new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
        if(distance < 50){
            // Integer division truncates, so 9 minutes 59 seconds counts as 9 and does not yet
            // trigger.
            long diff = (new Date().getTime() - currentDate.getTime()) / 1000 / 60;
            if(diff >= 10){
                aMapLocation_pre = aMapLocation;
                currentDate = new Date();
                stoppedTooLong = true;
            }
        }else{
            currentDate = new Date();
            aMapLocation_pre = aMapLocation;
        }
        return stoppedTooLong;
    }

    /**
     * Same rule as isWztcYj but with a 2-minute threshold. It shares the reference fields, so
     * calling both on one fix would let the first reset what the second measures.
     */
    public boolean isWztcBj(AMapLocation aMapLocation){
        boolean stoppedTooLong = false;
        float distance = AMapUtils.calculateLineDistance(new LatLng(aMapLocation_pre.getLatitude(), aMapLocation_pre.getLongitude()),
                new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
        if(distance < 50){
            long diff = (new Date().getTime() - currentDate.getTime()) / 1000 / 60;
            if(diff >= 2){
                aMapLocation_pre = aMapLocation;
                currentDate = new Date();
                stoppedTooLong = true;
            }
        }else{
            currentDate = new Date();
            aMapLocation_pre = aMapLocation;
        }
        return stoppedTooLong;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if(intent != null) {
                // Missing extras become empty strings, so later uploads never carry null for these
                // fields.
                bah = intent.getStringExtra("bah") == null ? "" : intent.getStringExtra("bah");
                idcard = intent.getStringExtra("idcard") == null ? "" : intent.getStringExtra("idcard");
                carnumber = intent.getStringExtra("carnumber") == null ? "" : intent.getStringExtra("carnumber");
                whplx_id = intent.getStringExtra("whplx_id") == null ? "" : intent.getStringExtra("whplx_id");
                balx = intent.getStringExtra("balx") == null ? "" : intent.getStringExtra("balx");
            }
        }catch (Exception e){
            ToastUtil.show(this, "参数解析失败，请联系管理员");
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which restores the fields above.
        return START_REDELIVER_INTENT;
    }
}
