package cn.com.quamevia.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * 同步 HTTP 请求（须在子线程调用）；成功返回响应正文，失败返回 null
 */
public class HttpConnectionUtil {

    /** 以表单提交 */
    public static String post(String url, Map<String, String> params, String token, Map<String, String> headers) {
        StringBuilder body = new StringBuilder();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
        } catch (Exception e) {
            return null;
        }
        return send(url, body.toString(), "application/x-www-form-urlencoded;charset=UTF-8", token, headers);
    }

    /** 以 JSON 提交 */
    public static String postJson(String url, Map<String, String> params, String token, Map<String, String> headers) {
        String body = params == null ? "{}" : new JSONObject(params).toString();
        return send(url, body, "application/json;charset=UTF-8", token, headers);
    }

    private static String send(String url, String body, String contentType, String token, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            if (token != null && !token.equals("")) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
