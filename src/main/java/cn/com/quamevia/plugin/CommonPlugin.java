/*
 * Bridges web-side calls to native Android features. execute picks a branch by the action string:
 * push alias set and delete, direct phone calls, launching tracking, navigation and point-picking
 * screens, text playback, a route request to the server, saving a base64 image, and a camera
 * capture with plate recognition. The callback passed to the latest execute call is kept in a
 * field, and onActivityResult answers through that field. The licensePlate action starts a
 * location request before the camera opens. onLocationChanged stores the resolved address, and
 * getWaterMask later stamps it on the photo, so the stamp shows whatever address has arrived by
 * then, or an empty string if none has.
 */
package cn.com.quamevia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.com.evronia.activity.DemoMainActivity;
import cn.com.evronia.activity.PoiActivity;
import cn.com.quamevia.TrackActivity;
import cn.com.quamevia.WhpApplication;
import cn.com.evronia.baidudb.OkHTTPManger;
import cn.com.evronia.baidudb.WhpDataCallBack;
import cn.com.quamevia.licenseplate.LicensePlate;
import cn.com.quamevia.util.Base64Util;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.DateUtils;
import cn.com.quamevia.util.ImageUtil;
import cn.com.quamevia.util.WhpUtil;
import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.navi.AMapNavi;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as its own location listener, so startLocation can hand this instance to the location
 * client.
 */
public class CommonPlugin extends CordovaPlugin implements AMapLocationListener {

    /**
     * Overwritten on every execute call; onActivityResult and its worker thread reply through this
     * field, while the saveFile worker uses the method parameter it captured.
     */
    private CallbackContext callbackContext;
    //声明mlocationClient对象
    private AMapLocationClient mlocationClient;
    //声明mLocationOption对象
    private AMapLocationClientOption mLocationOption = null;

    /**
     * Last address resolved by onLocationChanged; it keeps its previous value when a
     * reverse-geocode lookup throws.
     */
    private String address ="";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;
        if (action.equals("alias")) {
            setAlias(args.getString(0));
            return true;
        }
        else if (action.equals("delalias")) {
            delAlias();
            return true;
        }
        else if (action.equals("dial")) {
            callPhone(args.getString(0));
            return true;
        }else if (action.equals("gpsTrack")) {
            // Five positional string arguments are forwarded unchanged as extras under the same
            // names; fewer than five makes getString throw JSONException out of execute.
            String bah=args.getString(0);
            String cfdjd=args.getString(1);
            String cfdwd=args.getString(2);
            String mddjd=args.getString(3);
            String mddwd=args.getString(4);
            Intent intent = new Intent(cordova.getActivity(), TrackActivity.class);
            intent.putExtra("bah", bah);
            intent.putExtra("cfdjd", cfdjd);
            intent.putExtra("cfdwd", cfdwd);
            intent.putExtra("mddjd", mddjd);
            intent.putExtra("mddwd", mddwd);
            cordova.getActivity().startActivity(intent);
            return true;
        }
        else if (action.equals("baidunavi")) {
            // Argument positions differ from the order the extras are added in: index 0 departure,
            // 1 destination, 2 babh, 3 cph, 4 sfz, 5 sbrxm, 6 sbrid, 7 balx.
            String departure=args.getString(0);
            String destination=args.getString(1);
            String babh=args.getString(2);
            String cph=args.getString(3);
            String sfz=args.getString(4);
            String sbrxm=args.getString(5);
            String sbrid=args.getString(6);
            String balx=args.getString(7);
            Intent intent = new Intent(cordova.getActivity(), DemoMainActivity.class);
            intent.putExtra("babh", babh);
            intent.putExtra("sfz", sfz);
            intent.putExtra("cph", cph);
            intent.putExtra("balx", balx);

            intent.putExtra("departure", departure);
            intent.putExtra("destination", destination);

            intent.putExtra("sbrxm", sbrxm);
            intent.putExtra("sbrid", sbrid);

            intent.putExtra("whplx_id", "tttt");
            cordova.getActivity().startActivity(intent);
            return true;
        }
        else if (action.equals("baidupoi")) {
            Intent intent = new Intent(cordova.getActivity(), PoiActivity.class);
            // Uses Constants.SGREQUEST, the same request code licensePlate uses, so
            // onActivityResult tells the two returns apart by whether media was selected and by
            // resultCode 1200.
            cordova.startActivityForResult(this,intent,Constants.SGREQUEST);
            return true;

        }else if (action.equals("voiceBrd")) {
            // Playback goes through the navigation instance held by the application object, so the
            // application must be a WhpApplication or this cast throws ClassCastException.
            WhpApplication whpApplication = ((WhpApplication)cordova.getActivity().getApplication());
            AMapNavi mAMapNavi = whpApplication.getAMapNavi();
            String text = args.getString(0);
            WhpUtil.playText(mAMapNavi, text);
            return true;
        }else if (action.equals("ghTrack")) {
            String departure = args.getString(0);
            String destination = args.getString(1);
            String babh = args.getString(2);
            ghTrack(departure, destination, babh);
            return true;
        }
        else if (action.equals("saveFile")) {
            // Decoding and writing run on Cordova's thread pool instead of the thread that called
            // execute; the callback is answered from that worker.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    String b64Str;
                    try {
                        b64Str = args.getString(0);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    try {
                        // saveFile wraps any IOException in a RuntimeException, so a write failure
                        // is caught here and reported with its message; a null or empty string
                        // writes nothing but still reports ok.
                        saveFile(b64Str);
                    } catch (RuntimeException e) {
                        callbackContext.error(e.getMessage());
                        return;
                    }
                    callbackContext.success("ok");
                }
            });
            return true;
        }
        else if (action.equals("licensePlate")) {
            // Location starts first so the address can arrive while the user takes the photo;
            // getWaterMask reads whatever address is set when the picture is processed.
            startLocation();
            licensePlate();
            return true;
        }
        return false;  // Returning false results in a "MethodNotFound" error.
    }

    private void setAlias(String gcloginid) {
        // Constants.sequence is passed as the sequence number; no reply is sent to the callback
        // for alias changes.
        JPushInterface.setAlias(cordova.getActivity().getApplicationContext(), Constants.sequence, gcloginid);
    }

    private void delAlias() {
        JPushInterface.deleteAlias(cordova.getActivity().getApplicationContext(), Constants.sequence);
    }

    private void callPhone(String phoneNum){
        // ACTION_CALL places the call without opening the dialer, so the app needs the CALL_PHONE
        // permission at runtime or startActivity throws SecurityException.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Builds a JSON body from babh and up to two coordinate pairs and posts it asynchronously; no
     * reply is sent, and any exception, including NumberFormatException from a bad number, ends
     * the method quietly.
     */
    private void ghTrack(String departure, String destination, String babh) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BABH", babh);
            if (departure != null) {
                // Each endpoint is read as text&first,second: for "A&116.3,39.9" the segment after
                // the first & splits into x0=116.3 and y0=39.9; without an & or a comma, that
                // pair's keys are left out.
                String[] split = departure.split("&");
                if (split.length > 1) {
                    String[] jd_wd = split[1].split(",");
                    if (jd_wd.length > 1) {
                        double jd = Double.parseDouble(jd_wd[0]);
                        double wd = Double.parseDouble(jd_wd[1]);
                        jsonObject.put("x0", jd);
                        jsonObject.put("y0", wd);
                    }
                }
            }
            if (destination != null) {
                String[] split = destination.split("&");
                if (split.length > 1) {
                    String[] jd_wd = split[1].split(",");
                    if (jd_wd.length > 1) {
                        double jd = Double.parseDouble(jd_wd[0]);
                        double wd = Double.parseDouble(jd_wd[1]);
                        jsonObject.put("x1", jd);
                        jsonObject.put("y1", wd);
                    }
                }
            }
            Context context = cordova.getActivity().getApplicationContext();
            String url = Constants.SERVER + "/api/route/shortroutesByDyBj";
            // requestSuccess has an empty body, so the returned route is not used here.
            OkHTTPManger.getInstance().postAsynRequireJson(url, jsonObject.toString(), new WhpDataCallBack(context) {
                @Override
                public void requestSuccess(String result) {
                }
            });
        } catch (Exception e) {
        }
    }

    private void startLocation() {
        //销毁上次的定位
        if(mlocationClient!=null){
            // Destroying the earlier client before making a new one stops repeated licensePlate
            // calls from leaving several clients that all report to this listener.
            mlocationClient.onDestroy();
        }
        //初始化定位
        mlocationClient = new AMapLocationClient(cordova.getContext());
        //初始化定位参数
        mLocationOption = WhpUtil.getLocationOption(2, true);
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        // Fixes arrive in onLocationChanged, which stops this client after the first successful
        // one.
        mlocationClient.startLocation();//启动定位
    }

    public void saveFile(String b64Str) {
        // Null or empty input is ignored; otherwise the base64 text is decoded and written as one
        // new file.
        if (b64Str!=null&&b64Str.length()>0){
            byte[] bytes= Base64Util.decode(b64Str);
            try {
                saveByte(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void saveByte(byte[] bytes) throws IOException {
        File dirFile = null;
        //存储路径地址
        String dirName = Environment.getExternalStorageDirectory()+"/DCIM/";
        dirFile = new File(dirName);
        if (!dirFile.exists()) {  //判断目录是否存在
            dirFile.mkdir();  //创建文件夹
        }

        //以时间戳为文件名
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeCurrTimeString = df.format(new Date());

        // The name has one-second resolution (IMG_yyyyMMdd_HHmmss.jpg), so two saves within the
        // same second share a name and the later one overwrites the earlier, because
        // FileOutputStream truncates.
        String fileName = dirName +"IMG_"+timeCurrTimeString+ ".jpg";

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);

            //字节写入到字节输出流
            fos.write(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }finally {
            //关闭流
            if(fos != null){
                // close can itself throw IOException, which leaves saveByte as its declared
                // exception.
                fos.close();
            }
        }
    }

    private void licensePlate() {
        // The capture screen is started with cordova.startActivityForResult below, so this
        // plugin's onActivityResult receives the photo under request code SGREQUEST.
        PictureSelector.create((Activity) cordova.getContext())
                .openCamera(PictureMimeType.ofImage())
                .enableCrop(false)// 是否裁剪 true or false
                .compress(true)// 是否压缩 true or false
                .withAspectRatio(1, 1)// int 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                .hideBottomControls(false)// 是否显示uCrop工具栏 true or false
                .cropCompressQuality(80)// 裁剪压缩质量 int
                .minimumCompressSize(100);
        Intent intent = new Intent(cordova.getActivity(), PictureSelectorActivity.class);
        cordova.startActivityForResult(this,intent,Constants.SGREQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
        if(selectList.size()<=0){
            //选点页面返回的结果没有图片
            if(requestCode == Constants.SGREQUEST && resultCode == 1200){
                callbackContext.success(data.getExtras().getString("result"));
            }
            return;
        }
        String result = data.getExtras().getString("result");
        final LocalMedia localMedia = selectList.get(0);
        if(requestCode == Constants.SGREQUEST){
            if (resultCode == Activity.RESULT_OK) {
                // 识别车牌并加水印
                new Thread(new Runnable() {
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            String plateJson = LicensePlate.licensePlate(cordova.getContext(),localMedia.getCompressPath());
                            JSONObject plateResult = new JSONObject(plateJson);
                            // The recognizer's JSON must contain words_result.number; if either
                            // key is missing, JSONException is caught below and returned as an
                            // error with its message.
                            plateResult = plateResult.getJSONObject("words_result");
                            String number = plateResult.getString("number");

                            // The plate number is stamped onto the same compressed image that was
                            // sent for recognition.
                            byte[] bytes = getWaterMask(localMedia.getCompressPath(),number);
                            String base64 = Base64Util.encode(bytes);
                            try {
                                jsonObject.put("number", number);
                                jsonObject.put("image", base64);
                                jsonObject.put("result", result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            callbackContext.error(e.getMessage());
                            return;
                        }
                        callbackContext.success(jsonObject.toString());
                    }
                }).start();


            }
        }

    }

    /**
     * Decodes the image and draws the current address at the top left, then the plate and the date
     * at the bottom right, both in red at size 16 with offsets of 10, and re-encodes the result as
     * JPEG at quality 100. The date format is left to DateUtils, since the pattern passed is null.
     */
    private byte[] getWaterMask(String src,String carNumber) {
        Date date = new Date();
        String currentDate = DateUtils.getDateStr(date, null);

        Bitmap bitmap = BitmapFactory.decodeFile(src);
        // 在图片左上角绘制文本
        Bitmap bitmap1 = ImageUtil.drawTextToLeftTop(this.cordova.getContext(), bitmap, address, 16, Color.RED, 10, 10);
        // 在图片右下角绘制文本
        Bitmap bitmap2 = ImageUtil.drawTextToRightBottom(this.cordova.getContext(), bitmap1, carNumber+" "+currentDate, 16, Color.RED, 10, 10);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, output);
        return output.toByteArray();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                if(aMapLocation.getAddress()==null||aMapLocation.getAddress().equals("")){
                    GeocodeSearch mGeocoderSearch = new GeocodeSearch(cordova.getContext());
                    // LatLonPoint takes latitude first and longitude second.
                    LatLonPoint point = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    RegeocodeQuery query = new RegeocodeQuery(point,200,GeocodeSearch.AMAP);
                    try {
                        // This lookup runs synchronously on the thread that delivers the location
                        // callback; if it throws AMapException, address keeps its previous value.
                        RegeocodeAddress regeocodeAddress = mGeocoderSearch.getFromLocation(query);
                        address = regeocodeAddress.getFormatAddress();
                    } catch (AMapException e) {}
                }else {
                    address=aMapLocation.getAddress();
                }
                //停止定位后，本地定位服务并不会被销毁
                if(mlocationClient!=null){
                    // stopLocation keeps the client object; the next startLocation call destroys
                    // it.
                    mlocationClient.stopLocation();
                }
            } else {
                //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息
                Log.e("whpys", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
    }
}
