/*
 * Runs blocking HTTP calls through one shared OkHttpClient with 15-second timeouts. Upload and
 * save both go through execute, which adds a Bearer Authorization header built from
 * Constants.baerToken at call time, reads the body, and throws IOException on any non-2xx reply.
 */
package cn.com.evronia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阻塞式 HTTP 工具；不要在主线程调用
 */
public class HttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Bytes are collected first and decoded as UTF-8 at the end, so multibyte characters split
     * across 4096-byte reads stay intact; the stream is closed after it is read to its end.
     */
    public static String getTextFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        inputStream.close();
        return out.toString("UTF-8");
    }

    /**
     * 以 multipart 表单上传文件（字段 "bucketName" 和 "file"）
     *
     * @return 存储的文件名：JSON 应答的 "data"
     */
    public static String uploadFileToMinio(File file, String bucket, String uploadUrl) throws IOException, JSONException {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bucketName", bucket)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.get("application/octet-stream")))
                .build();
        String result = execute(new Request.Builder().url(uploadUrl).post(body));
        // When the JSON has no "data" key, the whole reply text is returned; a reply that is not
        // JSON throws JSONException.
        return new JSONObject(result).optString("data", result);
    }

    /**
     * 带令牌 POST JSON；非 2xx 应答抛出异常
     */
    public static void save(JSONObject data, String url) throws IOException {
        execute(new Request.Builder().url(url)
                .post(RequestBody.create(data.toString(), MediaType.get("application/json; charset=utf-8"))));
    }

    private static String execute(Request.Builder builder) throws IOException {
        // The token is read per request, so a changed token applies to the next call.
        Request request = builder.header("Authorization", "Bearer " + Constants.baerToken).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            // The body is read before the status check, and try-with-resources closes the response
            // on both outcomes. The error names the code and URL, for example "HTTP 401 " followed
            // by the request URL.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + request.url());
            }
            return text;
        }
    }
}
