package cn.com.quamevia.util;

import android.util.Base64;

/**
 * Base64 编码与解码
 */
public class Base64Util {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Base64 解码；可带 "data:...;base64," 前缀
     */
    public static byte[] decode(String str) {
        if (str.startsWith("data:") && str.indexOf(',') > 0) {
            str = str.substring(str.indexOf(',') + 1);
        }
        return Base64.decode(str, Base64.DEFAULT);
    }
}
