/*
 * Exposes biometric login to the web side: checking device support, reporting whether a login is
 * registered locally, registering one with the server along with a new key pair, removing it,
 * storing session tokens, and opening a login screen. Each action except fingerLogin does its work
 * on a new thread. Actions reply through success with the strings success or fail, or the stored
 * sfzh, rather than through error. Registration state lives in storage reached through SpHandle
 * and SpKeysUtil, and jumpFingerIsOpened reads it to decide whether the feature is on.
 */
package cn.com.quamevia.plugin;

import android.content.Intent;
import android.util.Log;

import androidx.biometric.BiometricManager;

import cn.com.quamevia.FingerActivity;
import cn.com.quamevia.db.SpHandle;
import cn.com.quamevia.finger.FingerKeyValue;
import cn.com.quamevia.finger.KeyPairHelper;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.HttpConnectionUtil;
import cn.com.quamevia.util.SpKeysUtil;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerCheckPlugin extends CordovaPlugin {
    CallbackContext callbackContext;
    String TAG = "FingerCheckPlugin";
    /**
     * Created on first use by whichever worker needs it.
     */
    SpHandle spHandle;
    /**
     * Reply strings; the web side compares against these exact values.
     */
    String success = "success";
    String fail = "fail";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("fingerCheck")) {
            fingerCheck(callbackContext);
            return true;
        }
        else if (action.equals("fingerIsOpened")) {
            fingerIsOpened(callbackContext);
            return true;
        }
        else if (action.equals("saveToken")) {
            saveToken(args.getString(0),args.getString(1),callbackContext);
            return true;
        }else if (action.equals("openFinger")) {
            String sfzh=args.getString(0);
            String token = args.getString(1);
            // A 32-character hex id: the 36-character UUID text with its four dashes removed.
            String uid= UUID.randomUUID().toString().replaceAll("-","");
            Map<String, Object> map = null;
            try {
                // Keys are generated on the calling thread; a missing algorithm is rethrown
                // unchecked out of execute.
                map = KeyPairHelper.genKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            String privatekey=map.get("privatekey").toString();
            String publickey=map.get("publickey")	.toString();
            openFinger(uid,sfzh,privatekey,publickey,token,callbackContext);
            return true;
        }else if (action.equals("stopFinger")) {
            stopFinger(args.getString(0),callbackContext);
            return true;
        }else if (action.equals("fingerLogin")) {
            //登录页面的结果在 onActivityResult 中返回
            this.callbackContext = callbackContext;
            // Request code 1 is not checked in onActivityResult, which replies only when
            // resultCode is 1200.
            cordova.startActivityForResult(this, new Intent(cordova.getActivity(), FingerActivity.class), 1);
            return true;
        }
        return false;  // Returning false results in a "MethodNotFound" error.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result code, such as RESULT_CANCELED from a back press, sends no reply.
        if (resultCode == 1200) {
            callbackContext.success(intent.getStringExtra("result"));
        }
    }

    private void stopFinger(String token, CallbackContext callbackContext) {
        new Thread() {//开启线程
            @Override
            public void run() {
                jumpStopFinger(token, callbackContext);
            }
        }.start();
    }

    /**
     * If a saved registration has a sfzh, asks the server to delete it by id and sfzh. The local
     * entry is then removed whatever the server answers, so the device always ends up
     * unregistered. The reply is always success.
     */
    private void jumpStopFinger(String rToken, CallbackContext callbackContext) {
        if(spHandle==null){
            spHandle=new SpHandle(cordova.getContext());
        }
        FingerKeyValue fingerKeyValue = SpKeysUtil.getFinger(spHandle);
        if(fingerKeyValue!=null&&fingerKeyValue.getSfzh()!=null){
            Map<String,String> params=new HashMap<>();
            params.put("id",fingerKeyValue.getId());
            params.put("sfzh",fingerKeyValue.getSfzh());
            String result = HttpConnectionUtil.post(Constants.SERVER + "/api/finger/deleteFinger", params, rToken, null);
            try {
                // A reply that is not JSON or has no meta.success throws here and is only logged;
                // local removal still follows.
                JSONObject jsonObject=new JSONObject(result);
                if(!jsonObject.getJSONObject("meta").getBoolean("success")){
                    Log.e(TAG, jsonObject.getJSONObject("meta").getString("message"));
                }
            }catch (Exception e){
                Log.e(TAG, e.getMessage());
            }
            SpKeysUtil.removeFinger(spHandle);
        }
        callbackContext.success(success);
    }

    private void fingerCheck(CallbackContext callbackContext) {
        new Thread() {//开启线程
            @Override
            public void run() {
                jumpFingerCheck(callbackContext);
            }
        }.start();
    }

    private void jumpFingerCheck(CallbackContext callbackContext) {
        String result = checkBiometricSupport();
        callbackContext.success(result);
    }

    private String checkBiometricSupport() {
        // BIOMETRIC_WEAK accepts any enrolled biometric of class 2 or stronger; every other
        // status, such as none enrolled or no hardware, yields fail.
        int result = BiometricManager.from(cordova.getActivity()).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (result != BiometricManager.BIOMETRIC_SUCCESS) {
            return fail;
        }
        return success;
    }

    private void fingerIsOpened(CallbackContext callbackContext) {
        new Thread() {//开启线程
            @Override
            public void run() {
                jumpFingerIsOpened(callbackContext);
            }
        }.start();
    }

    private void jumpFingerIsOpened(CallbackContext callbackContext) {
        // The support check comes first, so a device whose biometrics are no longer usable reports
        // fail even if a registration is still saved; otherwise the reply is the stored sfzh when
        // it is non-empty.
        String checkBiometricSupport = checkBiometricSupport();
        if(checkBiometricSupport.equals("fail")){
            callbackContext.success(fail);
            return ;
        }
        if(spHandle==null){
            spHandle=new SpHandle(cordova.getContext());
        }
        FingerKeyValue fingerKeyValue = SpKeysUtil.getFinger(spHandle);
        if(fingerKeyValue!=null&&fingerKeyValue.getSfzh()!=null&&fingerKeyValue.getSfzh().length()>0){
            callbackContext.success(fingerKeyValue.getSfzh());
        }else {
            callbackContext.success(fail);
        }
    }

    private void openFinger(String id, String sfzh, String privatekey, String publickey, String token, CallbackContext callbackContext) {
        new Thread() {//开启线程
            @Override
            public void run() {
                jumpOpenFinger(id, sfzh, privatekey, publickey, token, callbackContext);
            }
        }.start();
    }

    private void jumpOpenFinger(String id, String sfzh, String privatekey, String publickey, String token, CallbackContext callbackContext) {
        if(spHandle==null){
            spHandle=new SpHandle(cordova.getContext());
        }
        Map<String,String>params=new HashMap<>();
        params.put("id",id);
        params.put("sfzh",sfzh);
        params.put("publickey",publickey);
        params.put("privatekey",privatekey);
        params.put("rtoken",token);
        // The server must report meta.success true before the record is saved locally; any other
        // outcome, including a reply that cannot be parsed, answers fail.
        String	result= HttpConnectionUtil.postJson(Constants.SERVER + "/api/finger/saveFingerInfo",	params, token, null);
        try {
            JSONObject jsonObject=new JSONObject(result);
            if(jsonObject.getJSONObject("meta").getBoolean("success")){
                //服务器保存成功后才记到本地
                SpKeysUtil.setFINGER(spHandle,id,sfzh,privatekey,publickey,token);
                callbackContext.success(success);
            }else {
                callbackContext.success(fail);
            }
        }catch (Exception e){
            callbackContext.success(fail);
        }
    }

    private void saveToken(String token,String rToken,CallbackContext callbackContext) {
        new Thread() {//开启线程
            @Override
            public void run() {
                jumpSaveToken(token, rToken, callbackContext);
            }
        }.start();
    }

    private void jumpSaveToken(String token, String rToken, CallbackContext callbackContext) {
        // Tokens go into static fields of two Constants classes, so they last only as long as the
        // process and are shared by all code that reads those fields.
        Constants.bearToken=token;
        Constants.rBearToken=rToken;
        cn.com.evronia.util.Constants.baerToken=token;
        callbackContext.success("success");
    }
}
