/*
 * Takes route parameters from JavaScript, converts them and opens PolygonActivity, then reports
 * whether route planning finished. execute keeps the text after the first '&' of the origin and
 * destination arguments and swaps their two comma-separated parts. It appends any extra pass id to
 * the fixed list and stores tactics and waypoints in fields. A background thread packs those
 * fields into a Bundle and starts the activity through Cordova. The result therefore returns to
 * onActivityResult, which resolves the saved callback.
 */
package cn.com.quamevia.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.evronia.activity.PolygonActivity;
import cn.com.evronia.util.HttpUtils;
import cn.com.quamevia.push.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BaidunaiPlugin extends CordovaPlugin {
    /**
     * Default origin and destination as comma-separated coordinate pairs; execute overwrites both
     * before any launch.
     */
    private String qd = "118.55777944442208,37.55311942784113";
    private String zd = "118.5485628298897,37.59885052855786";
    private String waypoints;
    CallbackContext callbackContext;

    private String departure;
    private String destination;


    /**
     * Fixed semicolon-separated id list that every request starts from.
     */
    private static final String PASS_IDS = "f8ec5ba7e4944c7692ffb3379e997aba;5bfaacce3d2d4ee88fd4829f15243ac5;67a46f6ee14e41138c9ddedb896cf63d;4b438ab6e2fb48bb86d486fdffae3dcf;aebcb978556741e1986294efeec7d84f;960d8c54dfed4ad5a2b07f5d06a41a84;adc51dcf4cf349239fe29bb61111cd63;438dc17896f7425d9148c2da6417cfc2;c3f978a136aa49cb9e1c9c7c3607320d;85f82a7b2fd8401ea39425cb361110ae";
    /**
     * Rebuilt from PASS_IDS on each call, so appended ids do not pile up across calls.
     */
    private String passIds = PASS_IDS;

    private int tactics = 0;  //路线偏好


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("baidunavi")) {
            Logger.writeLogToFile("进入路线规划" + args);
            // Keeps the text after the first '&'. With no '&', indexOf gives -1 and the whole
            // string is kept; for example, "a&37.5,118.5" becomes "37.5,118.5".
            Logger.writeLogToFile("进入路线规划获取起点" + args.getString(0).substring(args.getString(0).indexOf("&") + 1));
            departure = args.getString(0).substring(args.getString(0).indexOf("&") + 1);
            Logger.writeLogToFile("进入路线规划获取终点" + args.getString(1).substring(args.getString(1).indexOf("&") + 1));
            destination = args.getString(1).substring(args.getString(1).indexOf("&") + 1);

            Logger.writeLogToFile("进入路线规划获取通行证id" + args.getString(3));
            // An empty fourth argument leaves the list unchanged; otherwise the value is appended
            // after a ';', so "abc" gives PASS_IDS followed by ";abc".
            passIds = PASS_IDS + ("".equals(args.getString(3)) ? "" : ";" + args.getString(3));

            Logger.writeLogToFile("进入路线规划获取路线偏好" + args.getInt(2));
            // getInt accepts a number or a numeric string; any other value throws JSONException
            // out of execute before anything launches.
            tactics = args.getInt(2);//驾驶偏好

            Logger.writeLogToFile("进入路线规划获取途经点" + args.getString(4));
            waypoints = !Objects.isNull(args.getString(4)) ? args.getString(4) : "";  //途经点

            Logger.writeLogToFile("进入路线规划解析起点" + reverseString(departure));
            // The swapped pair is what PolygonActivity receives; for example, "37.5,118.5" becomes
            // "118.5,37.5".
            qd = reverseString(departure);

            Logger.writeLogToFile("进入路线规划解析终点" + reverseString(destination));
            zd = reverseString(destination);

            // Returns true at once; the callback stays open until onActivityResult.
            connect();
            return true;
        }
        return false;
    }

    private void connect() {
        new Thread() {
            @Override
            public void run() {
                JumpPage();
            }
        }.start();

    }


    /**
     * Swaps the first two comma-separated parts and drops any parts beyond them. Input without a
     * comma has no second element and throws ArrayIndexOutOfBoundsException.
     */
    public static String reverseString(String s) {
        String[] sArr = s.split(",");
        return sArr[1] + "," + sArr[0];
    }

    //跳转页面
    private void JumpPage() {
        Logger.writeLogToFile("准备进入路线规划activity的参数准备起点:" + qd + "终点：" + zd + "途经点" + waypoints + "通行证id" + passIds + "驾驶偏好" + tactics);
        Bundle bundle = new Bundle();
        bundle.putString("qd", qd);
        bundle.putString("zd", zd);
        bundle.putString("waypoints", waypoints);
        bundle.putString("passIds", passIds);
        // tactics travels as a string, so 2 is stored as "2".
        bundle.putString("tactics", tactics + "");
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), PolygonActivity.class);
        intent.putExtras(bundle);  //路线需要填写qd，zd的坐标
        // Cordova registers this plugin for the result, which arrives with request code 1.
        cordova.startActivityForResult(BaidunaiPlugin.this, intent, 1);
    }

    //获取后台百度地图的接口数据
    private void getDataUrl() {
        String baseUrl = "http://api.map.baidu.com/logistics_truck/v1/direction?ak=YOUR_BAIDU_AK&origin=" + qd + "&destination=" + zd + "&passport_ids=" + passIds + "&limitation_mode=1&navigable=1&tactics=" + tactics + "&waypoints=" + waypoints;
        //http://api.map.baidu.com/logistics_truck/v1/direction?ak=密钥generate&origin=起点经纬度(39.1,120.1)&destination=终点经纬度&passport_ids=车牌号&limitation_mode=1&navigable=1&tactics=1&waypoints=途经点
        try {
            URL url = new URL(baseUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 设置请求方法为 GET
            connection.setRequestMethod("GET");

            connection.setConnectTimeout(5000); // 设置连接超时时间为5秒
            connection.setReadTimeout(5000); // 设置读取超时时间为5秒
            // 判断请求是否成功
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 获取输入流
                InputStream inStream = connection.getInputStream();
                // 获取请求到的数据
                String json = HttpUtils.getTextFromStream(inStream);
                Bundle bundle = new Bundle();
                bundle.putString("text", json);
                bundle.putString("qd", qd);
                bundle.putString("zd", zd);
                bundle.putString("waypoints", waypoints);

                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), PolygonActivity.class);
                intent.putExtras(bundle);  //路线需要填写qd，zd的坐标
                cordova.startActivityForResult(BaidunaiPlugin.this, intent, 1);
            }
            else {
                Log.d("MainActivity", "请求失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the custom result code 1200 counts as success; any other code, including RESULT_OK
        // or a cancel, sends the error, and requestCode is not checked.
        if (resultCode == 1200) {
            callbackContext.success("succress");
        } else {
            callbackContext.error("路线规划未完成");
        }
    }
}
