/*
 * Opens a location screen and returns the text it produces. execute stores the callback and, for
 * the curLocatioon action, posts the launch to the UI thread. onActivityResult answers with the
 * locationData extra on RESULT_OK and with an error otherwise.
 */
package cn.com.quamevia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.evronia.activity.LocationBaiDuActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LocationBaiduPlugin extends CordovaPlugin {
    CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if (action.equals("curLocatioon")) {
            init();
            return true;
        }
        return false;  // Returning false results in a "MethodNotFound" error.
    }

    public void init() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                startActivity();
            }
        });

    }

    public void startActivity() {
        // The bundle is empty, so the screen starts without any extras.
        Bundle bundle = new Bundle();
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), LocationBaiDuActivity.class);
        intent.putExtras(bundle);
        cordova.startActivityForResult(this, intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 is handled, and the reply goes to the callback from the most recent
        // execute call.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String locationData = intent.getStringExtra("locationData");
                if (locationData != null) {
                    callbackContext.success(locationData);
                } else {
                    callbackContext.error("No location data received");
                }
            } else {
                callbackContext.error("Activity canceled or failed");
            }
        }
    }
}
