/*
 * Sends asynchronous GET, JSON POST and form POST requests through one shared OkHttpClient with
 * 15-second timeouts. All three call enqueue, which runs the call on OkHttp's threads and posts to
 * the main thread either requestSuccess with the body text or requestFailure, so callers may touch
 * views in the callbacks.
 */
package cn.com.evronia.baidudb;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 异步 HTTP；结果在主线程回调，非 2xx 应答按失败处理
 */
public class OkHTTPManger {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static volatile OkHTTPManger instance;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHTTPManger() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public static OkHTTPManger getInstance() {
        if (instance == null) {
            synchronized (OkHTTPManger.class) {
                if (instance == null) {
                    instance = new OkHTTPManger();
                }
            }
        }
        return instance;
    }

    /**
     * The URL must already carry any query string; no parameters are added.
     */
    public void getAsynRequireJson(String url, WhpDataCallBack callBack) {
        enqueue(new Request.Builder().url(url).get().build(), callBack);
    }

    public void postAsynRequireJson(String url, String json, WhpDataCallBack callBack) {
        enqueue(new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build(), callBack);
    }

    /**
     * Null maps are skipped and null form values are sent as empty strings; header() replaces any
     * earlier header of the same name.
     */
    public void postAsynRequireMap(String url, Map<String, String> params, Map<String, String> headers, WhpDataCallBack callBack) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(url).post(form.build());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        enqueue(builder.build(), callBack);
    }

    private void enqueue(final Request request, final WhpDataCallBack callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Also reached from onResponse for non-2xx codes and body read errors, so both
                // arrive as requestFailure.
                mainHandler.post(() -> callBack.requestFailure(request, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read inside try-with-resources, so the response is closed on every
                // path. Success is decided after reading, so an error body is read and discarded.
                try (Response r = response) {
                    final String result = r.body() == null ? "" : r.body().string();
                    if (r.isSuccessful()) {
                        mainHandler.post(() -> callBack.requestSuccess(result));
                    } else {
                        // For example, a 500 reply becomes IOException("HTTP 500") passed to
                        // requestFailure.
                        onFailure(call, new IOException("HTTP " + r.code()));
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
