package cn.com.quamevia.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences 键值读写；取不到的键返回 ""
 */
public class SpHandle {
    private static final String SP_NAME = "whpys";
    private final SharedPreferences sp;

    public SpHandle(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        return sp.getString(key, "");
    }

    public void saveValue(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void saveValues(Map<String, String> map) {
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public void removeKey(String key) {
        sp.edit().remove(key).apply();
    }

    /** 是否离开车辆（NaviAlarm.isLeave 写入的 isleave） */
    public String getIsLeave() {
        return getValue("isleave");
    }
}
