// Stand-in data: Dongying city, its districts and a few POIs (stubs/standin/dongying.json), shared by the AMap and Baidu stand-ins.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeoData {
    public static final class Area {
        public String name, adcode, province, country;
        public List<double[]> boundary; /* {lat,lon} points */

        /** Ray casting over the boundary. */
        public boolean contains(double lat, double lon) {
            boolean in = false;
            for (int i = 0, j = boundary.size() - 1; i < boundary.size(); j = i++) {
                double[] a = boundary.get(i), b = boundary.get(j);
                if ((a[0] > lat) != (b[0] > lat)
                        && lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
                    in = !in;
                }
            }
            return in;
        }
    }

    public static final class Place {
        public String name, address, district, street;
        public double lat, lon;
    }

    private static Area city;
    private static final List<Area> districts = new ArrayList<>();
    private static final List<Place> pois = new ArrayList<>();

    private GeoData() {
    }

    public static Area city() {
        load();
        return city;
    }

    public static List<Area> districts() {
        load();
        return districts;
    }

    public static Area districtAt(double lat, double lon) {
        for (Area a : districts()) {
            if (a.contains(lat, lon)) {
                return a;
            }
        }
        return null;
    }

    public static List<Place> pois() {
        load();
        return pois;
    }

    private static synchronized void load() {
        if (city != null) {
            return;
        }
        try (InputStream in = GeoData.class.getResourceAsStream("dongying.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            JSONObject root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            Area c = area(root.getJSONObject("city"), null);
            JSONArray ds = root.getJSONArray("districts");
            for (int i = 0; i < ds.length(); i++) {
                districts.add(area(ds.getJSONObject(i), c));
            }
            JSONArray ps = root.getJSONArray("pois");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject o = ps.getJSONObject(i);
                Place p = new Place();
                p.name = o.getString("name");
                p.address = o.getString("address");
                p.district = o.getString("district");
                p.street = o.getString("street");
                p.lat = o.getDouble("lat");
                p.lon = o.getDouble("lon");
                pois.add(p);
            }
            city = c;
        } catch (Exception e) {
            throw new IllegalStateException("standin/dongying.json unreadable", e);
        }
    }

    /** Districts inherit province and country from their city. */
    private static Area area(JSONObject o, Area parent) throws Exception {
        Area a = new Area();
        a.name = o.getString("name");
        a.adcode = o.getString("adcode");
        a.province = parent == null ? o.getString("province") : parent.province;
        a.country = parent == null ? o.getString("country") : parent.country;
        a.boundary = new ArrayList<>();
        JSONArray b = o.getJSONArray("boundary");
        for (int i = 0; i < b.length(); i++) {
            a.boundary.add(new double[]{b.getJSONArray(i).getDouble(0), b.getJSONArray(i).getDouble(1)});
        }
        return a;
    }
}
