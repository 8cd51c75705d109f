// Stand-in for the business server (and the licence-plate OCR service): a local HTTPS server answering from business-server.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BusinessServer {
    /** Posts that are stored, with the keys each must carry. */
    private static final Map<String, String[]> STORED = new HashMap<>();
    static {
        String[] alarm = {"vehiclename", "longitude", "latitude"}, early = {"babh", "longitude", "latitude"};
        STORED.put("/api/saveGps", new String[]{"bah", "longitude", "latitude"});
        STORED.put("/api/bjjl/addBjjlAndTzjf", new String[]{"babh", "bjbm"});
        STORED.put("/api/bjjl/insertPljs", alarm);
        STORED.put("/api/bjjl/insertCdpl", alarm);
        STORED.put("/api/bjjl/insertZzwt", alarm);
        STORED.put("/api/applog/addAppLog", new String[]{"log_content"});
        STORED.put("/api/newbaidu/insertWtyj", early);
        STORED.put("/api/newbaidu/insertPljsyj", early);
        STORED.put("/api/newbaidu/insertCsyj", early);
        STORED.put("/api/newbaidu/insertBlyj", early);
        STORED.put("/api/route/updateDdsjById", new String[]{"whplx_id", "yjdd_time"});
    }

    private final HttpsServer server;
    private final JSONObject data;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<JSONObject>> records = new HashMap<>();
    private final Map<String, JSONObject> fingers = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, JSONObject> plans = new HashMap<>();
    private final Map<String, Integer> offRoute = new HashMap<>();
    private volatile String plate, version;

    private BusinessServer(JSONObject data) throws IOException, JSONException {
        this.data = data;
        JSONArray boundary = new JSONArray();      // the city outline of GeoData, as [lon,lat] like the rest of the data
        for (double[] q : GeoData.city().boundary) boundary.put(new JSONArray().put(q[1]).put(q[0]));
        data.put("boundary", boundary);
        plate = data.optString("plate");
        version = data.optString("version");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {   // TLS handshakes and requests in parallel, not on the one dispatcher thread
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts a server on 127.0.0.1 (free port) with the data of business-server.json and GeoData's city outline. */
    public static BusinessServer start() {
        try (InputStream in = BusinessServer.class.getResourceAsStream("business-server.json")) {
            return new BusinessServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** TLS for 127.0.0.1: a key that keytool makes once per JVM; the JVM's trust store (javax.net.ssl.trustStore) holds its certificate. */
    private static SSLContext tls() throws IOException {
        try {
            char[] pass = "standin".toCharArray();
            String path = System.getProperty("standin.keystore");
            if (path == null) {
                File dir = Files.createTempDirectory("standin-tls").toFile();
                path = new File(dir, "server.p12").getPath();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                        "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", path, "-storepass", "standin").inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("server", load(path, pass).getCertificate("server"));
                File trustFile = new File(dir, "trust.p12");
                try (FileOutputStream out = new FileOutputStream(trustFile)) {
                    trust.store(out, pass);
                }
                System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", "standin");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty("standin.keystore", path);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(path, pass), pass);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keys.getKeyManagers(), null, null);
            return tls;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(String path, char[] pass) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(path)) {
            store.load(in, pass);
        }
        return store;
    }

    /** One entry per request: "METHOD /path?query body" (long bodies cut at 1000 characters). */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** What the app posted to a storing endpoint (e.g. "/api/saveGps"), oldest first. */
    public synchronized List<JSONObject> records(String path) {
        return new ArrayList<>(records.getOrDefault(path, Collections.emptyList()));
    }

    /** The version app/version.jsp reports. */
    public void setVersion(String version) {
        this.version = version;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery(), text = "";
        String entry = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JSONObject p = new JSONObject();
            text = new String(body, StandardCharsets.UTF_8);
            entry = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + URLDecoder.decode(query, "UTF-8"));
            Object[] file = null;
            form(query, p);
            if (type.toLowerCase().startsWith("multipart/")) {
                file = multipart(body, type, p);
                text = p + (file == null ? "" : " file=" + file[0] + " (" + ((byte[]) file[1]).length + " bytes)");
            } else if (text.trim().startsWith("{")) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    p.put(k, json.get(k));
                }
            } else {
                form(text, p);
                text = URLDecoder.decode(text, "UTF-8");
            }
            synchronized (this) {
                route(ex, path, p, file);
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            log.add(text.isEmpty() ? entry : entry + " " + (text.length() > 1000 ? text.substring(0, 1000) + "..." : text));
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, JSONObject p, Object[] file) throws Exception {
        if (STORED.containsKey(path)) {
            for (String k : STORED.get(path)) if (!p.has(k)) { json(ex, fail("缺少参数: " + k)); return; }
            records.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
            Object result = records.get(path).size();
            if (path.endsWith("insertBlyj")) {      // off-route alerts: "500" (stop the guide) at every offRouteLimit-th of a babh
                boolean limit = offRoute.merge(p.getString("babh"), 1, Integer::sum) >= data.optInt("offRouteLimit", 3);
                if (limit) offRoute.remove(p.getString("babh"));
                result = limit ? "500" : "200";
            }
            json(ex, ok(result));
            return;
        }
        switch (path) {
            case "/app/version.jsp":
                if ("android".equals(p.optString("type"))) send(ex, 200, "text/plain;charset=UTF-8", version.getBytes(StandardCharsets.UTF_8));
                else send(ex, 404, "text/plain", new byte[0]);
                return;
            case "/app/whpys.apk": file(ex, null, "whpys.apk"); return;
            case "/minio/download": file(ex, p.optString("bucketname"), p.optString("filename")); return;
            case "/minio/upload": {
                if (file == null) { json(ex, fail("未找到上传文件")); return; }
                String bucket = p.optString("bucketName", p.optString("bucketname", "default"));
                String name = (uploads.size() + 1) + "-" + file[0];
                uploads.put(bucket + "/" + name, (byte[]) file[1]);
                json(ex, ok(name));
                return;
            }
            // No access_token is required or checked here, unlike Baidu's licence-plate OCR API,
            // which rejects a request without a valid one.
            case "/rest/2.0/ocr/v1/license_plate": json(ex, ocr(p.optString("image"))); return;
            case "/api/getBoundary": json(ex, ok(join(data.getJSONArray("boundary"), " ", ",", false))); return;
            case "/api/listTccAndFwq": json(ex, ok(areas(null))); return;
            case "/api/getTccOrFwqById": json(ex, ok(areas(p.optString("id")))); return;
            case "/api/route/getJxq": {
                JSONArray out = new JSONArray();
                for (JSONObject z : list("jxq"))
                    out.put(new JSONObject().put("ID", z.get("ID")).put("NAME", z.get("NAME")).put("AREAZB", join(z.getJSONArray("polygon"), ",", ";", true)));
                json(ex, ok(out));
                return;
            }
            case "/api/route/listDyVertex": {
                JSONArray v = new JSONArray(), k = new JSONArray();
                for (JSONObject r : list("routes")) v.put(new JSONObject().put(r.getString("name"), join(r.getJSONArray("line"), ",", ";", false)));
                for (JSONObject r : list("kdx")) k.put(new JSONObject().put("name", r.getString("name")).put("line_list", join(r.getJSONArray("line"), ",", ";", false)));
                json(ex, ok(new JSONObject().put("listDyVertex", v).put("listLinelkdx", k)));
                return;
            }
            case "/api/newbaidu/getDongying": {
                JSONArray out = new JSONArray().put(routeJson("0", "东营市", data.getJSONArray("boundary"), 0, "", "boundary"));
                for (JSONObject r : list("routes"))
                    out.put(routeJson(r.getString("id"), r.getString("name"), r.getJSONArray("line"), r.getDouble("tolerance"), r.getString("dllx"), "route"));
                json(ex, ok(out));
                return;
            }
            case "/api/route/shortroutesByDyBj": json(ex, shortRoute(p)); return;
            case "/api/newbaidu/listWhplxByBabh": json(ex, baiduRoute(p.optString("babh"))); return;
            case "/api/route/listGpsByBabh": json(ex, ok(gps(p.optString("BABH")))); return;
            case "/api/getTxzxx": {
                JSONObject pass = pass(p.optString("car_number"), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                json(ex, ok(pass == null ? JSONObject.NULL : passJson(pass)));
                return;
            }
            case "/api/route/getTxzXx": {
                String t = p.optString("gpstime");
                t = t.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*") ? t.substring(0, 16) : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                json(ex, ok(pass(p.optString("vehiclename"), t) != null));
                return;
            }
            case "/api/newbaidu/getPoint": {
                int page = Math.max(1, p.optInt("page", 1)), rows = Math.max(1, p.optInt("rows", 10));
                JSONArray match = new JSONArray();
                for (JSONObject pt : list("points"))
                    if (pt.getString("lx").equals(p.optString("lx")) && pt.getString("name").contains(p.optString("name"))) match.put(point(pt));
                JSONArray out = new JSONArray();
                for (int i = (page - 1) * rows; i < Math.min(match.length(), page * rows); i++) out.put(match.get(i));
                json(ex, ok(new JSONObject().put("total", match.length()).put("rows", out)));
                return;
            }
            case "/api/newbaidu/getPointAll": {
                JSONArray out = new JSONArray();
                for (JSONObject pt : list("points")) out.put(point(pt));
                json(ex, ok(out));
                return;
            }
            case "/api/ba/getJsyPosition": {
                JSONArray out = new JSONArray(), mine = data.getJSONObject("drivers").optJSONArray(p.optString("jsyid"));
                for (int i = 0; mine != null && i < mine.length(); i++) {
                    JSONObject d = mine.getJSONObject(i);
                    out.put(new JSONObject().put("cfdwz", d.get("cfdwz")).put("cfd", d.get("cfd")).put("cfdbm", d.get("cfdbm"))
                            .put("cfdjd", d.get("lng")).put("cfdwd", d.get("lat")));
                }
                json(ex, ok(out));
                return;
            }
            case "/api/finger/saveFingerInfo":
                if (p.optString("id").isEmpty() || p.optString("sfzh").isEmpty() || !p.has("publickey") || !p.has("rtoken")) { json(ex, meta(false, "参数不完整", null)); return; }
                fingers.put(p.getString("id"), p);
                json(ex, meta(true, "保存成功", null));
                return;
            case "/api/finger/mianmDeng": {
                JSONObject f = fingers.get(p.optString("id"));
                JSONObject user = data.getJSONObject("users").optJSONObject(p.optString("sfzh"));
                if (f == null || !f.getString("sfzh").equals(p.optString("sfzh"))) json(ex, meta(false, "指纹信息不存在", null));
                else if (!tokenMatches(p.optString("mianmDeng"), f)) json(ex, meta(false, "指纹令牌无效", null));
                else if (user == null) json(ex, meta(false, "用户不存在", null));
                else json(ex, meta(true, "登录成功", new JSONObject(user.toString()).put("token", UUID.randomUUID().toString())));
                return;
            }
            case "/api/finger/deleteFinger": {
                JSONObject f = fingers.get(p.optString("id"));
                boolean found = f != null && f.getString("sfzh").equals(p.optString("sfzh"));
                if (found) fingers.remove(p.optString("id"));
                json(ex, meta(found, found ? "删除成功" : "指纹信息不存在", null));
                return;
            }
            default:
                send(ex, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- answers built from the data file and what was posted

    private JSONArray areas(String id) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : list("areas")) {
            if (id != null && !a.getString("id").equals(id)) continue;
            JSONObject o = new JSONObject().put("id", a.get("id")).put("mc", a.get("mc")).put("lx", a.get("lx"));
            if (id == null) o.put("dzwl", join(a.getJSONArray("polygon"), ",", ";", false));
            else o.put("zc_kc_type", a.get("zc_kc_type")).put("image_base", a.get("image"));
            out.put(o);
        }
        return out;
    }

    private static JSONObject routeJson(String id, String name, JSONArray line, double tolerance, String dllx, String kind) throws JSONException {
        JSONArray pts = new JSONArray();
        for (int i = 0; i < line.length(); i++)
            pts.put(new JSONObject().put("latitude", line.getJSONArray(i).getDouble(1)).put("longitude", line.getJSONArray(i).getDouble(0)));
        return new JSONObject().put("id", id).put("name", name).put("points", pts).put("tolerance", tolerance).put("dllx", dllx)
                .put("properties", new JSONObject().put("kind", kind));
    }

    /** The hazmat route from (x0,y0) to (x1,y1) (lon,lat): onto the babh's filed route, or the nearest one, along it, and off. */
    private JSONObject shortRoute(JSONObject p) throws JSONException {
        if (!p.has("x0") || !p.has("y0") || !p.has("x1") || !p.has("y1")) return fail("缺少起点或终点");
        double[] s = {p.getDouble("x0"), p.getDouble("y0")}, e = {p.getDouble("x1"), p.getDouble("y1")};
        if (Math.abs(s[0]) > 180 || Math.abs(s[1]) > 90 || Math.abs(e[0]) > 180 || Math.abs(e[1]) > 90) return fail("坐标无效");
        String babh = p.optString("BABH");
        JSONObject route = filedRoute(babh);
        if (route == null) {
            double best = Double.MAX_VALUE;
            for (JSONObject r : list("routes")) {
                double[][] l = coords(r.getJSONArray("line"));
                double d = dist(s, project(l, s)) + dist(e, project(l, e));
                if (d < best) { best = d; route = r; }
            }
        }
        double[][] l = coords(route.getJSONArray("line"));
        double[] a = project(l, s), b = project(l, e);
        List<double[]> section = new ArrayList<>();
        section.add(new double[]{a[0], a[1]});
        if (a[2] <= b[2]) for (int i = (int) a[2] + 1; i <= (int) b[2]; i++) section.add(l[i]);
        else for (int i = (int) a[2]; i > (int) b[2]; i--) section.add(l[i]);
        section.add(new double[]{b[0], b[1]});
        for (int i = section.size() - 1; i > 0; i--) if (dist(section.get(i), section.get(i - 1)) < 1) section.remove(i);
        JSONArray path = new JSONArray().put(new JSONArray().put(s[0]).put(s[1])), points = new JSONArray(), via = new JSONArray();
        for (double[] q : section) {
            path.put(new JSONArray().put(q[0]).put(q[1]));
            via.put(new JSONObject().put("start", q[0]).put("end", q[1]));
        }
        path.put(new JSONArray().put(e[0]).put(e[1]));
        for (int i = 0; i < path.length(); i++) points.put(new JSONObject().put("x", path.getJSONArray(i).get(0)).put("y", path.getJSONArray(i).get(1)));
        plans.put(babh, new JSONObject().put("whplx_id", route.getString("id")).put("name", route.getString("name")).put("path", path));
        return ok(new JSONObject().put("whplx_id", route.getString("id")).put("name", route.getString("name")).put("points", points).put("viaPoint", via));
    }

    /** The babh's last planned route (else its filed route) as a Baidu route-plan JSON string. */
    private JSONObject baiduRoute(String babh) throws JSONException {
        JSONObject plan = plan(babh);
        boolean filed = list("filings").stream().anyMatch(f -> f.optString("babh").equals(babh));
        if (plan == null && filed)      // filed without a route on record: a route-plan answer with no routes
            return ok(new JSONObject().put("whplx_id", "").put("baidujson", new JSONObject().put("status", 0).put("result", new JSONObject().put("routes", new JSONArray())).toString()));
        if (plan == null) return fail("未找到备案路线");
        double[][] c = coords(plan.getJSONArray("path"));
        JSONArray steps = new JSONArray();
        double total = 0;
        // Each step is a straight hop between consecutive plan points, and its length comes from
        // the flat-plane dist estimate, whereas Baidu's route plans follow the road network.
        for (int i = 0; i + 1 < c.length; i++) {
            steps.put(new JSONObject().put("path", c[i][0] + "," + c[i][1] + ";" + c[i + 1][0] + "," + c[i + 1][1]).put("distance", Math.round(dist(c[i], c[i + 1]))));
            total += dist(c[i], c[i + 1]);
        }
        double[] o = c[0], d = c[c.length - 1];
        JSONObject r = new JSONObject().put("origin", new JSONObject().put("lat", o[1]).put("lng", o[0]))
                .put("destination", new JSONObject().put("lat", d[1]).put("lng", d[0])).put("distance", Math.round(total)).put("steps", steps);
        JSONObject result = new JSONObject().put("routes", new JSONArray().put(r)).put("routesinfo_ext", plan.getString("whplx_id"));
        return ok(new JSONObject().put("whplx_id", plan.get("whplx_id")).put("baidujson", new JSONObject().put("status", 0).put("result", result).toString()));
    }

    private JSONObject gps(String babh) throws JSONException {
        JSONArray gis = new JSONArray(), seed = data.getJSONObject("gps").optJSONArray(babh), lx = new JSONArray();
        for (int i = 0; seed != null && i < seed.length(); i++)
            gis.put(new JSONObject().put("longitude", seed.getJSONArray(i).getString(0)).put("latitude", seed.getJSONArray(i).getString(1)));
        for (JSONObject g : records.getOrDefault("/api/saveGps", Collections.emptyList()))
            if (g.getString("bah").equals(babh)) gis.put(new JSONObject().put("longitude", g.get("longitude")).put("latitude", g.get("latitude")).put("sj", g.opt("sj")));
        JSONObject plan = plan(babh);
        if (plan != null) {
            JSONArray pts = new JSONArray(), path = plan.getJSONArray("path");
            for (int i = 0; i < path.length(); i++) pts.put(new JSONObject().put("x", path.getJSONArray(i).get(0)).put("y", path.getJSONArray(i).get(1)));
            lx.put(new JSONObject().put("whplx_id", plan.get("whplx_id")).put("name", plan.get("name")).put("resultmap", new JSONObject().put("points", pts).toString()));
        }
        return new JSONObject().put("gisMap", gis).put("whplxMap", lx);
    }

    private JSONObject plan(String babh) throws JSONException {
        if (plans.containsKey(babh)) return plans.get(babh);
        JSONObject r = filedRoute(babh);
        return r == null ? null : new JSONObject().put("whplx_id", r.get("id")).put("name", r.get("name")).put("path", r.get("line"));
    }

    private JSONObject filedRoute(String babh) throws JSONException {
        for (JSONObject f : list("filings"))
            if (f.getString("babh").equals(babh)) for (JSONObject r : list("routes")) if (r.getString("id").equals(f.getString("route"))) return r;
        return null;
    }

    /** The car's pass valid at "yyyy-MM-dd" (date range), or at "yyyy-MM-dd HH:mm" (also within one of its time slots); else null. */
    private JSONObject pass(String car, String time) throws JSONException {
        String day = time.substring(0, 10), hm = time.length() > 10 ? time.substring(11) : null;
        for (JSONObject ps : list("passes")) {
            if (!ps.getString("car_number").equals(car) || day.compareTo(ps.getString("start_date")) < 0 || day.compareTo(ps.getString("end_date")) > 0) continue;
            JSONArray slots = ps.getJSONArray("sdxx");
            for (int i = 0; i < slots.length(); i++)
                if (hm == null || hm.compareTo(slots.getJSONObject(i).getString("btime")) >= 0 && hm.compareTo(slots.getJSONObject(i).getString("etime")) <= 0) return ps;
        }
        return null;
    }

    private static JSONObject passJson(JSONObject ps) throws JSONException {
        JSONArray roads = new JSONArray(), in = ps.getJSONArray("ldxx");
        for (int i = 0; i < in.length(); i++) {
            JSONObject r = in.getJSONObject(i);
            roads.put(new JSONObject().put("road_name", r.get("road_name")).put("section_name", r.get("section_name"))
                    .put("jwd", "LINESTRING(" + join(r.getJSONArray("line"), " ", ",", false) + ")"));
        }
        JSONObject txz = new JSONObject().put("car_number", ps.get("car_number")).put("start_date_char", ps.get("start_date")).put("end_date_char", ps.get("end_date"));
        return new JSONObject().put("txzxx", txz).put("sdxx", ps.getJSONArray("sdxx")).put("ldxx", roads);
    }

    private static JSONObject point(JSONObject pt) throws JSONException {
        String lng = pt.getString("lng"), lat = pt.getString("lat");
        return new JSONObject().put("lx", pt.get("lx")).put("name", pt.get("name")).put("ssqx", pt.get("ssqx"))
                .put("lng_bd", lng).put("lat_bd", lat).put("lng_84", lng).put("lat_84", lat).put("lng_gd", lng).put("lat_gd", lat);
    }

    private JSONObject ocr(String image) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            bytes = null;
        }
        try {
            JSONObject out = new JSONObject().put("log_id", log.size());
            if (image.isEmpty()) return out.put("error_code", 216200).put("error_msg", "empty image");
            if (bytes == null || bytes.length == 0) return out.put("error_code", 216201).put("error_msg", "image format error");
            // Any image that decodes to at least one byte yields the plate loaded from the data
            // file and the colour blue, unlike Baidu's OCR service, which reads the number and
            // colour from the picture itself.
            return out.put("words_result", new JSONObject().put("number", plate).put("color", "blue"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The login token is the stored rtoken, or the rtoken encrypted with the stored key pair's private key (RSA, Base64). */
    private static boolean tokenMatches(String token, JSONObject finger) throws JSONException {
        String rtoken = finger.getString("rtoken");
        if (token.isEmpty()) return false;
        if (token.equals(rtoken)) return true;
        try {
            Base64.Decoder b64 = Base64.getMimeDecoder();
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(b64.decode(finger.getString("publickey"))));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] in = b64.decode(token);
            int block = (key.getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < in.length; i += block) out.write(cipher.doFinal(in, i, Math.min(block, in.length - i)));
            return rtoken.equals(out.toString("UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- geometry ([lon,lat] points; metres on a local plane)

    private static double[][] coords(JSONArray line) throws JSONException {
        double[][] out = new double[line.length()][];
        for (int i = 0; i < out.length; i++) out[i] = new double[]{line.getJSONArray(i).getDouble(0), line.getJSONArray(i).getDouble(1)};
        return out;
    }

    private static double dist(double[] a, double[] b) {
        double dx = (b[0] - a[0]) * 111320 * Math.cos(Math.toRadians((a[1] + b[1]) / 2)), dy = (b[1] - a[1]) * 110540;
        return Math.hypot(dx, dy);
    }

    /** Nearest point of the polyline to q: {lon, lat, segment index + fraction along it}. */
    private static double[] project(double[][] l, double[] q) {
        double[] best = null;
        double bestD = Double.MAX_VALUE, k = Math.cos(Math.toRadians(q[1]));
        for (int i = 0; i + 1 < l.length; i++) {
            double dx = (l[i + 1][0] - l[i][0]) * k, dy = l[i + 1][1] - l[i][1];
            double t = Math.max(0, Math.min(1, ((q[0] - l[i][0]) * k * dx + (q[1] - l[i][1]) * dy) / (dx * dx + dy * dy)));
            double[] c = {l[i][0] + t * (l[i + 1][0] - l[i][0]), l[i][1] + t * (l[i + 1][1] - l[i][1]), i + Math.min(t, 0.999999)};
            if (dist(q, c) < bestD) { bestD = dist(q, c); best = c; }
        }
        return best;
    }

    /** "lon lat,lon lat" style text of a [lon,lat] list; latFirst swaps each pair. */
    private static String join(JSONArray line, String inPair, String between, boolean latFirst) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            JSONArray pt = line.getJSONArray(i);
            sb.append(i == 0 ? "" : between).append(pt.get(latFirst ? 1 : 0)).append(inPair).append(pt.get(latFirst ? 0 : 1));
        }
        return sb.toString();
    }

    // ---- requests and responses

    private List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static void form(String text, JSONObject into) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text fields go into p; returns {file name, bytes} of the first file part, or null. */
    private static Object[] multipart(byte[] body, String type, JSONObject p) throws JSONException {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        Object[] file = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head), fname = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(head);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fname.find()) { if (file == null) file = new Object[]{fname.group(1), bytes}; }
            else if (name.find()) p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
        return file;
    }

    private void file(HttpExchange ex, String bucket, String name) throws IOException {
        byte[] bytes = uploads.get(bucket + "/" + name);
        String stored = data.optJSONObject("files").optString(name, null);
        if (bytes == null && stored != null) bytes = Base64.getDecoder().decode(stored);
        if (bytes == null) send(ex, 404, "text/plain", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/octet-stream", bytes);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 500).put("msg", msg).put("data", JSONObject.NULL);
    }

    private static JSONObject meta(boolean success, String message, JSONObject data) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("success", success).put("message", message)).put("data", data == null ? JSONObject.NULL : data);
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
