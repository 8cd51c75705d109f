/*
 * Writes a long string to the debug log in 4000-character chunks under one tag.
 */
package cn.com.quamevia;

import android.util.Log;

public class Debug {
    //方便调试，按4000字符分段输出日志
    public static void show(String s){
        int start = 0;
        int end = 0;
        String str = s.trim();
        while (true){
            // For 9000 characters this logs 0–4000, 4000–8000 and 8000–9000, then stops. An empty
            // string logs nothing.
            if (str.length()<=end){
                return;
            }
            int MAXLEN = 4000;
            end=start+MAXLEN;
            String substring = str.length()<=end?str.substring(start):str.substring(start,end);
            Log.d("whp66", "********  "+substring.trim()+"  途经点*********");
            start=end;
        }
    }
}
