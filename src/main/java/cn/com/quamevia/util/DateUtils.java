package cn.com.quamevia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具；格式为空时用 yyyy-MM-dd HH:mm:ss
 */
public class DateUtils {
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat format(String fmt) {
        return new SimpleDateFormat(fmt == null || fmt.equals("") ? DEFAULT_FORMAT : fmt, Locale.CHINA);
    }

    public static String getDateStr(Date date, String fmt) {
        if (date == null) {
            return "";
        }
        return format(fmt).format(date);
    }

    /** 解析失败或为空时返回 null */
    public static Date getStrDate(String str, String fmt) {
        if (str == null || str.equals("")) {
            return null;
        }
        try {
            return format(fmt).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /** now 与 earlier 相差是否达到 minutes 分钟 */
    public static boolean judgeTimeDiff(Date now, Date earlier, double minutes) {
        return judgeTimeDiffBySecond(now, earlier, minutes * 60);
    }

    /** now 与 earlier 相差是否达到 seconds 秒 */
    public static boolean judgeTimeDiffBySecond(Date now, Date earlier, double seconds) {
        if (now == null || earlier == null) {
            return false;
        }
        return now.getTime() - earlier.getTime() >= seconds * 1000;
    }

    public static String timeStamp2Date(long millis, String fmt) {
        return getDateStr(new Date(millis), fmt);
    }
}
