/*
 * Fetches data for a driver id from the app's server and shows it in PoiActivity. execute stores
 * the id, a flag and a bearer token from the arguments. A background thread then sends an
 * authorized GET with 5-second timeouts. On HTTP 200 the response body, flag and token go to
 * PoiActivity through Cordova. Other response codes and exceptions send an error to the callback.
 * When the activity returns result code 1200, its "result" extra becomes the success value.
 */
package cn.com.quamevia.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.evronia.activity.PoiActivity;
import cn.com.evronia.util.HttpUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BaidupoiPlugin extends CordovaPlugin {

    private String jsyId;  //司机的身份证
    private String flag;
    CallbackContext callbackContext;
    private String baerToken;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("baidupoi")) {

            // Concatenating with "" turns any JSON value into text, so numbers are accepted and a
            // JSON null becomes the string "null".
            jsyId = args.get(0) + "";  //司机的身份证
            flag = args.get(1) + "";  // 0是当前司机 1 是其他司机  3抢单
            baerToken = args.get(2) + "";
            connect();
            return true;
        }
        return false;
    }

    /**
     * 连接
     */
    private void connect() {
        new Thread() {
            @Override
            public void run() {
                getDataUrl();
            }
        }.start();
    }


    //获取后台百度地图的接口数据
    private void getDataUrl() {
        try {
            // The id is URL-encoded as UTF-8 so characters such as '&' cannot split the query;
            // snswflag is always 2.
            String baseUrl = cn.com.quamevia.util.Constants.SERVER + "/api/ba/getJsyPosition?jsyid=" + URLEncoder.encode(jsyId, "UTF-8") + "&snswflag=2";
            URL url = new URL(baseUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 设置请求方法为 GET
            connection.setRequestMethod("GET");
            // The token is sent with the Bearer scheme on every request, even when it is empty.
            connection.setRequestProperty("Authorization", "Bearer " + baerToken);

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
                // putSerializable accepts these values because String is Serializable.
                bundle.putSerializable("text", json);  //POI数据
                bundle.putSerializable("flag", flag);  //标志 0POI为当前司机  1POI为其它司机 3抢单POI
                bundle.putSerializable("baerToken", baerToken);
                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), PoiActivity.class);
                intent.putExtras(bundle);
                cordova.startActivityForResult(BaidupoiPlugin.this, intent, 1);
            }
            else {
                Log.d("MainActivity", "请求失败");
                // Reports the failure right away, so JavaScript is not left waiting when no
                // activity opens.
                callbackContext.error("请求失败: " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("请求失败: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code sends nothing, leaving the JavaScript call unanswered.
        if (resultCode == 1200) {
            String result = data.getExtras().getString("result");
            callbackContext.success(result);
        }
    }
}
