/*
 * Keeps the five fingerprint-login values (id, ID number, key pair and encrypted token) in storage
 * through SpHandle, under fixed keys. setFINGER encrypts the token with the private key and writes
 * all five in one saveValues call. getFinger treats an empty ID-number value as "not enabled" and
 * otherwise rebuilds a FingerKeyValue from the stored values. removeFinger deletes each key one by
 * one.
 */
package cn.com.quamevia.util;

import android.util.Log;

import cn.com.quamevia.db.SpHandle;
import cn.com.quamevia.finger.FingerKeyValue;
import cn.com.quamevia.finger.KeyPairHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 指纹登录信息的本机保存
 */
public class SpKeysUtil {
    private static final String FINGER_ID = "finger_id";
    private static final String FINGER_SFZH = "finger_sfzh";
    private static final String FINGER_PRIVATEKEY = "finger_privatekey";
    private static final String FINGER_PUBLICKEY = "finger_publickey";
    private static final String FINGER_ETOKEN = "finger_etoken";

    /** 未开通时返回 null */
    public static FingerKeyValue getFinger(SpHandle spHandle) {
        String sfzh = spHandle.getValue(FINGER_SFZH);
        // Only the ID-number value decides whether the feature counts as enabled; the other four
        // are read back as stored, even if empty.
        if (sfzh.equals("")) {
            return null;
        }
        return new FingerKeyValue(spHandle.getValue(FINGER_ID), sfzh, spHandle.getValue(FINGER_PRIVATEKEY),
                spHandle.getValue(FINGER_PUBLICKEY), spHandle.getValue(FINGER_ETOKEN));
    }

    public static void removeFinger(SpHandle spHandle) {
        spHandle.removeKey(FINGER_ID);
        spHandle.removeKey(FINGER_SFZH);
        spHandle.removeKey(FINGER_PRIVATEKEY);
        spHandle.removeKey(FINGER_PUBLICKEY);
        spHandle.removeKey(FINGER_ETOKEN);
    }

    /** 保存指纹登录信息；token 用私钥加密后保存（FingerActivity 用公钥解密） */
    public static void setFINGER(SpHandle spHandle, String id, String sfzh, String privatekey, String publickey, String token) {
        // If encryption throws, the error is logged and this empty value is still saved with the
        // other four, so the record exists without a usable token.
        String etoken = "";
        try {
            // A null token is encrypted as an empty string instead of failing.
            etoken = KeyPairHelper.encryptByPrivateKey(token == null ? "" : token, privatekey);
        } catch (Exception e) {
            Log.e("SpKeysUtil", "encrypt token failed", e);
        }
        // All five entries go to saveValues together rather than through five separate writes.
        Map<String, String> map = new HashMap<>();
        map.put(FINGER_ID, id);
        map.put(FINGER_SFZH, sfzh);
        map.put(FINGER_PRIVATEKEY, privatekey);
        map.put(FINGER_PUBLICKEY, publickey);
        map.put(FINGER_ETOKEN, etoken);
        spHandle.saveValues(map);
    }
}
