/*
 * Downloads route geometries from the server, keeps them in a 24-hour in-memory cache keyed by
 * route id, and answers two geometric questions from that cache. One is whether a point lies
 * inside the polygon of the first cached route; the other is whether a point lies within some
 * route's tolerance of one of its segments. Both checks read only the cache, so fetchRoutes must
 * have succeeded first. Every request goes through one OkHttpClient whose interceptor adds a
 * bearer token and a JSON content type, and a single instance is shared through getInstance.
 */
package cn.com.evronia;

import android.content.Context;
import android.util.Log;

import cn.com.evronia.util.Constants;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 路线边界管理器
 * 功能：
 * 1. 从服务端获取路线数据
 * 2. 验证坐标点是否在边界范围内
 * 3. 自动处理认证和请求
 */
public class BoundaryManager {
    private static final String TAG = "boundaryManager";

    private final Context context;
    private final OkHttpClient httpClient;
    private final Gson gson;
    /**
     * volatile makes double-checked locking publish a fully constructed instance to other threads.
     */
    private static volatile BoundaryManager instance;
    private final RouteCache routeCache;

    // 私有构造函数
    private BoundaryManager(Context context) {
        // Stores the application context, so the singleton does not keep an Activity passed by the
        // first caller alive.
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        this.routeCache = new RouteCache();

        // 初始化OkHttp客户端
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    // Rebuilds every request with the two headers while keeping its method and
                    // body. The token is read on each request, so a changed token applies to the
                    // next call.
                    Request request = chain.request();
                    return chain.proceed(request.newBuilder()
                            .header("Authorization", "Bearer " + getAccessToken())
                            .header("Content-Type", "application/json")
                            .method(request.method(), request.body())
                            .build());
                })
                .build();
    }

    // 单例获取
    public static BoundaryManager getInstance(Context context) {
        // Only the first caller's context is used; later context arguments are ignored.
        if (instance == null) {
            synchronized (BoundaryManager.class) {
                if (instance == null) {
                    instance = new BoundaryManager(context);
                }
            }
        }
        return instance;
    }

    // 路线数据结构
    public static class Route {
        private String id;
        private String name;
        private List<LatLng> points;
        private double tolerance;
        private String dllx;
        private Map<String, Object> properties;

        /**
         * Gson uses this constructor, so properties is empty unless the JSON supplies it.
         */
        public Route() {
            this.properties = new HashMap<>();
        }

        // Getters
        public String getId() { return id; }
        public String getName() { return name; }
        public List<LatLng> getPoints() { return points; }
        public double getTolerance() { return tolerance; }
        public Map<String, Object> getProperties() { return properties; }
        public String getDllx() {
            return dllx;
        }
    }

    /**
     * 线上验证结果回调接口
     */
    public interface LocationCheckCallback {
        void onResult(boolean isInside, Route matchedRoute);
        void onError(String errorMessage);
    }

    /**
     * 获取路线数据回调
     */
    public interface RouteCallback {
        void onSuccess(List<Route> routes);
        void onError(String error);
    }

    /**
     * 获取路线数据（自动处理缓存和网络）
     *
     * @param forceRefresh 是否忽略缓存强制请求
     * @param callback 回调
     */
    public void fetchRoutes(boolean forceRefresh, RouteCallback callback) {
        // A cache hit calls back synchronously on the caller's thread, while the network path
        // calls back on an OkHttp worker thread. An empty cache, whether never filled or fully
        // expired, forces the request.
        if (!forceRefresh) {
            List<Route> cachedRoutes = routeCache.getAllRoutes();
            if (!cachedRoutes.isEmpty()) {
                callback.onSuccess(cachedRoutes);
                return;
            }
        }

        Request request = new Request.Builder()
                .url(cn.com.quamevia.util.Constants.SERVER + "/api/newbaidu/getDongying")
                .get()
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Log.e(TAG, "获取路线失败", e);

                callback.onError("网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JsonArray dataArray = JsonParser.parseString(response.body().string())
                                .getAsJsonObject()
                                .getAsJsonArray("data");
                        Type listType = new TypeToken<List<Route>>(){}.getType();
                        List<Route> routes = gson.fromJson(dataArray, listType);
                        // Merges by id: routes missing from this response stay cached until they
                        // expire.
                        routeCache.putAllRoutes(routes);
                        callback.onSuccess(routes);
                    } catch (Exception e) {
                        Log.e(TAG, "解析路线数据失败", e);
                        callback.onError("数据解析失败: " + e.getMessage());
                    }
                } else {
                    // Closed here because the body is not read on this path.
                    response.close();
                    callback.onError("服务器响应错误: " + response.code());
                }
            }
        });
    }

    /**
     * 判断点是否在东营范围内
     * @param lng 经度
     * @param lat 纬度
     * @return 是否包含在东营范围内
     */
    public boolean isPointInside(double lng, double lat) {
        List<Route> routes = routeCache.getAllRoutes();
        if (routes == null || routes.isEmpty()) {
            return false;
        }

        // Only one route is tested; with several cached routes, which one comes first depends on
        // HashMap iteration order.
        Route first=routes.get(0);
        List<LatLng> points=first.getPoints();
        if(points.size()<3)return false;

        boolean inside=false;
        int n=points.size();
        int j=n-1;


        // Even-odd ray casting toward increasing longitude. For corners (lat,lng)
        // (0,0),(0,2),(2,2),(2,0) and the point lng 1, lat 1, only the edge at lng 2 is crossed (1
        // < 2), giving inside; for lng 3 no edge is crossed, giving outside.
        for (int i = 0; i < n; j=i++) {
            LatLng pi=points.get(i);
            LatLng pj=points.get(j);
            // The latitude test is false for horizontal edges, and short-circuit evaluation then
            // skips the division, so equal latitudes never divide by zero.
            if((pi.latitude>lat)!=(pj.latitude>lat)&& lng<((pj.longitude-pi.longitude)*(lat-pi.latitude)/(pj.latitude-pi.latitude)+pi.longitude)){
                //切换内部状态
                inside=!inside;

            }
            
        }
        // Points on an edge count as inside even when the ray test said outside.
        for (int i = 0; i < points.size(); i++) {
            LatLng p1 = points.get(i);
            LatLng p2 = points.get((i + 1) % points.size());
            if (isPointOnLineSegment(p1, p2, lng, lat)) {
                return true; // 點在邊界上
            }
        }
        return inside;
    }

    // 线段上的点验证
    private boolean isPointOnLineSegment(LatLng p1, LatLng p2, double lng, double lat) {
        // The tolerance is in squared-degree units of the cross product. For p1 (lng 0, lat 0), p2
        // (lng 2, lat 0) and the point lng 1, lat 0: cross is 0, dot is 2 and the squared length
        // is 4, so the result is true; at lng 3 the dot is 6 > 4, so it is false.
        final double EPSILON = 1e-10; // 容差值

        // 計算叉積
        double crossProduct = Math.abs((lng - p1.longitude) * (p2.latitude - p1.latitude) -
                (lat - p1.latitude) * (p2.longitude - p1.longitude));
        if (crossProduct > EPSILON) return false;

        // 計算點積
        double dotProduct = (lng - p1.longitude) * (p2.longitude - p1.longitude) +
                (lat - p1.latitude) * (p2.latitude - p1.latitude);

        if (dotProduct < 0) return false; // 點在線段起點之外

        // 計算線段長度的平方
        double squaredLength = (p2.longitude - p1.longitude) * (p2.longitude - p1.longitude) +
                (p2.latitude - p1.latitude) * (p2.latitude - p1.latitude);

        return dotProduct <= squaredLength;
    }

    // 获取路径点到线段的距离（米）
    private double getDistanceFromPointToLine(LatLng point, LatLng lineStart, LatLng lineEnd) {
        // Returns the distance to the single point when both ends are equal, so that u's
        // denominator is never zero.
        if (lineStart.equals(lineEnd)) {
            return DistanceUtil.getDistance(point, lineStart);
        }

        double dx = lineEnd.longitude - lineStart.longitude;
        double dy = lineEnd.latitude - lineStart.latitude;
        // Projection is done in degree space and only the final distance is in meters. For a
        // segment from (lat 0, lng 0) to (lat 0, lng 2) and the point (lat 1, lng 1): u = 2/4 =
        // 0.5, so the target is (lat 0, lng 1).
        double u = ((point.longitude - lineStart.longitude) * dx +
                (point.latitude - lineStart.latitude) * dy) / (dx * dx + dy * dy);

        if (u <= 0) {
            return DistanceUtil.getDistance(point, lineStart);
        } else if (u >= 1) {
            return DistanceUtil.getDistance(point, lineEnd);
        } else {
            LatLng targetPoint = new LatLng(
                    lineStart.latitude + u * dy,
                    lineStart.longitude + u * dx
            );
            return DistanceUtil.getDistance(point, targetPoint);
        }
    }

    /**
     * 判断点是否在已获取的某条路线上（到路线的距离不超过该路线的容差）
     * 同步回调；尚未获取到路线时回调onError
     */
    public void checkLocationOnRoutes(LatLng point, LocationCheckCallback callback) {
        // Synchronous: the first route and segment within tolerance wins, in cache iteration
        // order.
        List<Route> routes = routeCache.getAllRoutes();
        if (routes.isEmpty()) {
            callback.onError("路线数据未加载");
            return;
        }
        for (Route route : routes) {
            List<LatLng> points = route.getPoints();
            // Routes with null points or fewer than two points have no segment and are skipped.
            for (int i = 0; points != null && i + 1 < points.size(); i++) {
                if (getDistanceFromPointToLine(point, points.get(i), points.get(i + 1)) <= route.getTolerance()) {
                    callback.onResult(true, route);
                    return;
                }
            }
        }
        callback.onResult(false, null);
    }

    /**
     * 路线缓存内部类
     */
    private static class RouteCache {
        private final Map<String, CacheEntry> cache;
        /**
         * 86,400,000 ms, counted from when each entry was put.
         */
        private static final long CACHE_DURATION = TimeUnit.HOURS.toMillis(24); // 缓存24小时

        public RouteCache() {
            this.cache = new HashMap<>();
        }

        // 缓存项类
        private static class CacheEntry {
            final Route route;
            final long timestamp;

            CacheEntry(Route route) {
                this.route = route;
                this.timestamp = System.currentTimeMillis();
            }

            boolean isExpired() {
                return System.currentTimeMillis() - timestamp > CACHE_DURATION;
            }
        }

        // 缓存路线
        synchronized void putRoute(Route route) {
            // Putting an existing id replaces it and restarts its 24 hours.
            cache.put(route.getId(), new CacheEntry(route));
        }

        // 获取缓存的路线
        synchronized Route getRoute(String routeId) {
            CacheEntry entry = cache.get(routeId);
            if (entry != null && !entry.isExpired()) {
                return entry.route;
            }
            cache.remove(routeId);
            return null;
        }

        // 批量缓存路线
        synchronized void putAllRoutes(List<Route> routes) {
            for (Route route : routes) {
                putRoute(route);
            }
        }

        // 获取所有有效的缓存路线
        synchronized List<Route> getAllRoutes() {
            // Builds a new list on each call and prunes expired entries as a side effect; the
            // Route objects themselves are shared.
            List<Route> routes = new ArrayList<>();
            Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheEntry> entry = iterator.next();
                if (!entry.getValue().isExpired()) {
                    routes.add(entry.getValue().route);
                } else {
                    iterator.remove();
                }
            }
            return routes;
        }

        // 清除缓存
        synchronized void clear() {
            cache.clear();
        }
    }

    // 获取token
    private String getAccessToken() {
        // Taken from this package's Constants, while the server URL comes from the quamevia
        // Constants.
        return Constants.baerToken;
    }
}
