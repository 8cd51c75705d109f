/*
 * Stores navigation settings as strings in the private "bn_demo" preferences, exposes the
 * speech-synthesis credential constants, and opens DemoGuideActivity. The four goto methods all
 * call gotoGuide, so whichever one is used, the caller receives the guide's result under
 * REQUEST_CODE_DEMO_GUIDE in its onActivityResult.
 */
package cn.com.evronia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.com.evronia.activity.DemoGuideActivity;
import cn.com.evronia.util.Constants;

/**
 * 导航设置的存取，以及进入诱导页
 */
public class BNDemoUtils {
    private static final String PREFS_NAME = "bn_demo";
    // 百度语音合成凭据：应用未配置，使用SDK默认语音
    private static final String TTS_APP_ID = "";
    private static final String TTS_APP_KEY = "";
    private static final String TTS_SECRET_KEY = "";
    private static final String TTS_AUTH_SN = "";

    /**
     * Returns "" for a key that was never set.
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * apply() writes to disk in the background, while getString sees the new value at once.
     */
    public static void setString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getTTSAppID() {
        return TTS_APP_ID;
    }

    public static String getTTSAppKey() {
        return TTS_APP_KEY;
    }

    public static String getTTSsecretKey() {
        return TTS_SECRET_KEY;
    }

    public static String getAuth() {
        return TTS_AUTH_SN;
    }

    // 真实导航
    public static void gotoNavi(Activity activity) {
        gotoGuide(activity);
    }

    // 模拟导航
    public static void gotoAnalog(Activity activity) {
        gotoGuide(activity);
    }

    // 外部GPS导航
    public static void gotoExtGps(Activity activity) {
        gotoGuide(activity);
    }

    // 自定义诱导页
    public static void gotoCustomGuide(Activity activity) {
        gotoGuide(activity);
    }

    private static void gotoGuide(Activity activity) {
        Intent intent = new Intent(activity, DemoGuideActivity.class);
        // Started for a result so the calling activity learns when the guide page closes;
        // DemoMainActivity and PolygonActivity finish at that point.
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_DEMO_GUIDE);
    }
}
