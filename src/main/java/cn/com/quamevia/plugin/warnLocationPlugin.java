/*
 * Connects JavaScript to DrivingMonitorService. startMonitoring registers a broadcast receiver,
 * starts and binds the service with a Bundle built from the JSON config, and leaves the callback
 * open. Each later location, alarm or warning broadcast then reaches JavaScript as another OK
 * result on that callback. resetFatigueDriving and updateConfig reach the service through the
 * binder once onServiceConnected has set it. stopMonitoring unbinds, stops the service and
 * unregisters the receiver; onDestroy runs it with no callback. The binder, bound flag, receiver
 * and kept callback are shared across these calls.
 */
package cn.com.quamevia.plugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import cn.com.evronia.DrivingMonitorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class warnLocationPlugin extends CordovaPlugin {
    private static final String TAG = "warnLocationPlugin";

    /**
     * Set only in onServiceConnected and cleared on disconnect; reset and update need it non-null.
     */
    private DrivingMonitorService.MonitorBinder monitorBinder;
    /**
     * Set once bindService succeeds, so stopMonitoring unbinds even before onServiceConnected;
     * reset and update still fail with "Service not bound" until the binder arrives.
     */
    private boolean isServiceBound = false;
    /**
     * Non-null while registered, which keeps a second startMonitoring from registering a second
     * receiver.
     */
    private BroadcastReceiver alarmReceiver;
    private CallbackContext locationCallback;

    // 服务连接
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the bound service returns its MonitorBinder from onBind.
            monitorBinder = (DrivingMonitorService.MonitorBinder) service;
            isServiceBound = true;
            Log.d(TAG, "Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag here makes stopMonitoring skip unbindService after the service has
            // gone away.
            monitorBinder = null;
            isServiceBound = false;
            Log.d(TAG, "Service disconnected");
        }
    };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // An unknown action returns false, which Cordova reports as an invalid action.
        switch (action) {
            case "startMonitoring":
                startMonitoring(args, callbackContext);
                return true;
            case "stopMonitoring":
                stopMonitoring(callbackContext);
                return true;
            case "resetFatigueDriving":
                resetFatigueDriving(callbackContext);
                return true;
            case "updateConfig":
                updateConfig(args, callbackContext);
                return true;
            default:
                return false;
        }
    }

    private void startMonitoring(JSONArray args, CallbackContext callbackContext) {
        try {
            // A missing or non-object first argument throws here. The error is reported before any
            // receiver is registered or service started.
            JSONObject config = args.getJSONObject(0);
            // Held for repeated results; the receiver sends each broadcast's JSON through it.
            this.locationCallback = callbackContext;

            // 注册广播接收器
            registerBroadcastReceiver();

            // 启动服务
            Intent serviceIntent = new Intent(cordova.getActivity(), DrivingMonitorService.class);
            // Unset keys get defaults from createServiceBundle, so an empty config object still
            // starts the service.
            Bundle bundle = createServiceBundle(config);
            serviceIntent.putExtras(bundle);
            cordova.getActivity().startService(serviceIntent);

            // 绑定服务
            isServiceBound = cordova.getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            // NO_RESULT with keepCallback holds the callback open so the receiver's later results
            // still reach JavaScript.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } catch (Exception e) {
            Log.e(TAG, "Failed to start monitoring", e);
            callbackContext.error("Failed to start monitoring: " + e.getMessage());
        }
    }

    private void registerBroadcastReceiver() {
        // On a repeated start the existing receiver is kept, but locationCallback was just
        // replaced, so broadcasts go to the newest callback.
        if (alarmReceiver == null) {
            alarmReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        JSONObject result = new JSONObject();

                        // Only a type field is sent. LOCATION_UPDATE gives "location",
                        // ALARM_RECEIVED passes its type extra through, and WARNING_RECEIVED
                        // prefixes it, so an extra of abc becomes "warning_abc".
                        if ("cn.com.evronia.LOCATION_UPDATE".equals(action)) {
                            result.put("type", "location");
                        } else if ("cn.com.evronia.ALARM_RECEIVED".equals(action)) {
                            String alarmType = intent.getStringExtra("type");
                            // A missing type extra makes put remove the key, so the result is an
                            // empty object; the warning branch would instead send "warning_null".
                            result.put("type", alarmType);
                        } else if ("cn.com.evronia.WARNING_RECEIVED".equals(action)) {
                            String warningType = intent.getStringExtra("type");
                            result.put("type", "warning_" + warningType);
                        }
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                        pluginResult.setKeepCallback(true);
                        locationCallback.sendPluginResult(pluginResult);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error processing broadcast", e);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.com.evronia.LOCATION_UPDATE");
            filter.addAction("cn.com.evronia.ALARM_RECEIVED");
            filter.addAction("cn.com.evronia.WARNING_RECEIVED");

            // Registered on the activity, which is the same context stopMonitoring unregisters
            // from.
            cordova.getActivity().registerReceiver(alarmReceiver, filter);
        }
    }

    /**
     * Renames keys and fills defaults. speedLimit becomes defaultSpeedLimit, with 60.0 cast to
     * float when missing; enableVoice becomes voiceEnabled, default true; updateInterval defaults
     * to 3000. The six string fields default to empty strings.
     */
    private Bundle createServiceBundle(JSONObject config) throws JSONException {
        Bundle bundle = new Bundle();
        bundle.putString("vehicleNo", config.optString("vehicleNo", ""));
        bundle.putString("driverId", config.optString("driverId", ""));
        bundle.putString("routeId", config.optString("routeId", ""));
        bundle.putString("babh", config.optString("babh", ""));
        bundle.putString("sfzh", config.optString("sfzh", ""));
        bundle.putString("beartoken", config.optString("beartoken", ""));
        bundle.putFloat("defaultSpeedLimit", (float) config.optDouble("speedLimit", 60.0));
        bundle.putBoolean("voiceEnabled", config.optBoolean("enableVoice", true));
        bundle.putInt("updateInterval", config.optInt("updateInterval", 3000));
        return bundle;
    }

    private void stopMonitoring(CallbackContext callbackContext) {
        try {
            // The flag is set as soon as bindService succeeds, so this unbinds even before the
            // connection callback arrives.
            if (isServiceBound) {
                cordova.getActivity().unbindService(serviceConnection);
                isServiceBound = false;
            }

            Intent serviceIntent = new Intent(cordova.getActivity(), DrivingMonitorService.class);
            // The service was both started and bound, so it ends only after the unbind above and
            // this stop.
            cordova.getActivity().stopService(serviceIntent);

            if (alarmReceiver != null) {
                cordova.getActivity().unregisterReceiver(alarmReceiver);
                alarmReceiver = null;
            }

            // onDestroy 调用时没有回调
            if (callbackContext != null) {
                callbackContext.success();
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to stop monitoring", e);
            if (callbackContext != null) {
                callbackContext.error("Failed to stop monitoring: " + e.getMessage());
            }
        }
    }

    private void resetFatigueDriving(CallbackContext callbackContext) {
        // Both checks are needed, because the flag turns true at bind time while the binder
        // arrives later.
        if (isServiceBound && monitorBinder != null) {
            try {
                monitorBinder.getService().resetFatigueDriving();
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error("Failed to reset fatigue driving: " + e.getMessage());
            }
        } else {
            callbackContext.error("Service not bound");
        }
    }

    private void updateConfig(JSONArray args, CallbackContext callbackContext) {
        try {
            if (isServiceBound && monitorBinder != null) {
                // Arguments are parsed only when bound. Keys left out of the new config reach the
                // service as their defaults, not as missing keys.
                JSONObject config = args.getJSONObject(0);
                Bundle bundle = createServiceBundle(config);
                monitorBinder.getService().updateConfig(bundle);
                callbackContext.success();
            } else {
                callbackContext.error("Service not bound");
            }
        } catch (Exception e) {
            callbackContext.error("Failed to update config: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // A null callback makes stopMonitoring skip both success and error, since no JavaScript
        // call is waiting here.
        stopMonitoring(null);
        super.onDestroy();
    }
}
