package cn.com.evronia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adcodes of the Dongying counties.
 */
public class AdcodeUtil {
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
     * @return its adcode, or "" when it names no Dongying county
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
