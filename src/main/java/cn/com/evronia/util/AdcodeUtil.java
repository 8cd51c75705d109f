/*
 * Maps a county name found anywhere in a text to its area code by substring search over a fixed
 * table.
 */
package cn.com.evronia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 东营各区县的行政区划代码
 */
public class AdcodeUtil {
    /**
     * Insertion order is the search order, so when a text names two listed counties the earlier
     * entry wins; "东营市广饶县" matches only 广饶 and gives 370523.
     */
    private static final Map<String, String> ADCODES = new LinkedHashMap<>();

    static {
        ADCODES.put("东营区", "370502");
        ADCODES.put("河口区", "370503");
        ADCODES.put("垦利", "370505");
        ADCODES.put("利津", "370522");
        ADCODES.put("广饶", "370523");
    }

    /**
     * @param ssqx county name, e.g. "垦利区" or "东营市广饶县"
     * @return 区划代码，不含东营区县时为 ""
     */
    public static String getAdcodeBySsqx(String ssqx) {
        if (ssqx != null) {
            for (Map.Entry<String, String> entry : ADCODES.entrySet()) {
                if (ssqx.contains(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return "";
    }
}
