/*
 * Opens native screens from JavaScript actions and reports back through the saved callback. The
 * "baidunavi" action stores five string arguments in fields. A background thread then copies them
 * into an Intent for BaiduDhActivity and launches it with this plugin registered for the result.
 * onActivityResult turns the returned extras into a JSON success or an error on the same
 * callbackContext. "actwarn" starts DemoGuideActivity and "stopactwarn" stops
 * BaiduLocationService. Because the fields hold only the latest call's values, a new call replaces
 * the callback and arguments of any earlier one.
 */
package cn.com.quamevia.plugin;

import android.app.Activity;
import android.content.Intent;

import cn.com.evronia.BaiduLocationService;
import cn.com.evronia.activity.BaiduDhActivity;
import cn.com.evronia.activity.DemoGuideActivity;
import cn.com.evronia.util.Constants;
import cn.com.quamevia.db.SpHandle;

import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduDhPlugin extends CordovaPlugin {
    private SpHandle spHandle;
    private String babh;
    private String cph;
    private String sfzh;
    private String waypoints;
    private String baerToken;
    /**
     * Reassigned on every execute call, so onActivityResult answers whichever call came last.
     */
    CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (action.equals("baidunavi")) {
            babh = args.getString(0);
            // Indexes 1 to 4 fall back to an empty string when the value read is null; index 0 is
            // stored as read.
            cph = !Objects.isNull(args.getString(1)) ? args.getString(1) : "";
            sfzh = !Objects.isNull(args.getString(2)) ? args.getString(2) : "";
            waypoints = !Objects.isNull(args.getString(3)) ? args.getString(3) : "";
            baerToken = !Objects.isNull(args.getString(4)) ? args.getString(4) : "";
            // Returning true before the activity finishes keeps the callback open for
            // onActivityResult to complete later.
            connet();
            return true;
        } else if (action.equals("actwarn")) {
           //实时警告
            Intent intent = new Intent(cordova.getActivity().getApplicationContext(), DemoGuideActivity.class);
            // Starting through Cordova routes this screen's result to this plugin's
            // onActivityResult with request code 1.
            cordova.startActivityForResult(BaiduDhPlugin.this, intent, 1);
            return true;
        }else if (action.equals("stopactwarn")) {
            // The intent only has to name the service class for stopService to find it.
            Intent serviceIntent = new Intent(cordova.getActivity().getApplicationContext(), BaiduLocationService.class);
            cordova.getActivity().stopService(serviceIntent);
            return true;
        }
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }

    /**
     * 连接
     */
    public void connet() {
        new Thread() {
            @Override
            public void run() {
                jumpPage();
            }
        }.start();
    }

    public void jumpPage() {
        Intent intent = new Intent(cordova.getActivity(), BaiduDhActivity.class);
        intent.putExtra("babh", babh);
        intent.putExtra("cph", cph);
        intent.putExtra("sfzh", sfzh);
        intent.putExtra("waypoints", waypoints);
        intent.putExtra("baerToken", baerToken);
        // The activity is started directly on the Activity rather than through
        // cordova.startActivityForResult, so this registration must happen first or Cordova will
        // not forward the result here.
        cordova.setActivityResultCallback(BaiduDhPlugin.this);
        cordova.getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_DEMO_GUIDE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code combined with RESULT_OK is handled; every other result leaves the
        // callback unanswered.
        if (requestCode == Constants.REQUEST_CODE_DEMO_GUIDE && resultCode == Activity.RESULT_OK) {
            // close_parent wins when both flags are true; for example, close_parent true with
            // wayPointFlag "1" sends {"wayPointFlag":"1"} to JavaScript.
            if (data != null && data.getBooleanExtra("close_parent", false)) {
                try {
                    JSONObject obj= new JSONObject();
                    obj.put("wayPointFlag",data.getStringExtra("wayPointFlag"));
                    callbackContext.success(obj);
                } catch (Exception e) {
                    e.getMessage();
                }

            }else  if (data != null && data.getBooleanExtra("start_Warn", false)) {
                try {
                    JSONObject obj= new JSONObject();
                    obj.put("start_Warn","start_Warn");
                    callbackContext.success(obj);
                } catch (Exception e) {
                    e.getMessage();
                }

            } else {
                // Reached when data is null or neither flag is set.
                callbackContext.error("Activity 未按预期结束");
            }
        }
    }
}
