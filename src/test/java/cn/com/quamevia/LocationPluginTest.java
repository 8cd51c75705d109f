/*
 * Runs LocationPlugin's curLocatioon action through MainActivity's Cordova exec path and checks
 * the JSON or the error that the page receives. Each lookup issues the action first and then
 * simulates a GPS fix on Robolectric's LocationManager. AMapLocationClient listens to that manager
 * for GPS updates, and the answer is awaited by the callback id that exec returned. Some tests
 * turn off one of two static switches, the AMap address service or DistrictSearch. This forces the
 * plugin to geocode on its own or makes the district search fail, and the @After hook turns both
 * back on.
 */
package cn.com.quamevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import cn.com.quamevia.util.LngLonUtil;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.district.DistrictSearch;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** LocationPlugin curLocatioon turns one fix into the location JSON, with and without an adcode in the fix. */
public class LocationPluginTest extends AppTestBase {
    /** A GPS fix through the location device. */
    static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Only listeners already registered for GPS updates receive this fix, so callers simulate
        // it after the action has been issued.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @After
    public void addressServiceBack() {
        // These switches are static, so without this reset one test's off state would carry into
        // the next test.
        AMapLocationClient.setAddressService(true);
        DistrictSearch.setService(true);
    }

    private JSONObject locate(MainActivity main) throws Exception {
        // exec returns the callback id that result waits on below.
        String id = exec(main, "LocationPlugin", "curLocatioon", "[]");
        fix(37.4346, 118.6748);
        return new JSONObject(result(main, id, 5000).getStrMessage());
    }

    @Test
    public void curLocatioonAnswersTheSameAddressWithOrWithoutAnAdcodeInTheFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        JSONObject withCode = locate(main);
        // The expected position is the fix passed through LngLonUtil.gcj02_To_Bd09 and matched to
        // within 1e-9, so the plugin must apply that same conversion to the raw fix.
        double[] bd = LngLonUtil.gcj02_To_Bd09(37.4346, 118.6748);
        assertEquals(bd[0], withCode.getDouble("latitude"), 1e-9);
        assertEquals(bd[1], withCode.getDouble("longitude"), 1e-9);
        assertEquals("山东省", withCode.getString("province"));
        assertEquals("东营区", withCode.getString("district"));
        assertEquals("府前大街", withCode.getString("street"));
        assertEquals("370000", withCode.getString("provicecode"));
        assertEquals("370500", withCode.getString("citycode"));
        assertEquals("370502", withCode.getString("districtcode"));
        // remove both checks that localtype is the string "1" and drops it. The geocoded answer
        // has no localtype, so the key loop below would fail on it.
        assertEquals("1", withCode.remove("localtype"));

        // the fix comes without address: the plug-in asks the reverse geocoder itself
        AMapLocationClient.setAddressService(false);
        JSONObject geocoded = locate(main);
        assertFalse(geocoded.has("localtype"));
        // Equal lengths catch extra keys in the geocoded answer, which the loop over withCode's
        // keys alone would not notice.
        assertEquals(withCode.toString().length(), geocoded.toString().length());
        for (java.util.Iterator<String> k = withCode.keys(); k.hasNext(); ) {
            String key = k.next();
            // getString compares every value in string form, doubles included, and the key serves
            // as the failure message.
            assertEquals(key, withCode.getString(key), geocoded.getString(key));
        }
    }

    @Test
    public void curLocatioonAnswersAnErrorWithoutAFixOrAnAddress() {
        MainActivity main = startMain();   // no location permission: the fix fails
        // Without the permission, AMapLocationClient.startLocation posts an error-12 location
        // instead of listening, and the plugin must answer it with ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result(main, exec(main, "LocationPlugin", "curLocatioon", "[]"), 5000).getStatus());
        // startLocation checks the permission on every call, so granting it now lets the next exec
        // reach the GPS provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String id = exec(main, "LocationPlugin", "curLocatioon", "[]");
        fix(39.9087, 116.3975);   // Beijing: outside the address data
        assertEquals(PluginResult.Status.ERROR.ordinal(), result(main, id, 5000).getStatus());
    }

    @Test
    public void curLocatioonAnswersWithoutProvinceAndCityCodesWhenTheDistrictSearchFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        DistrictSearch.setService(false);
        // Runs both paths: the address in the fix, and the plugin geocoding by itself. Each must
        // still give the district and its code, with the province and city codes present as empty
        // strings rather than missing keys.
        for (boolean inFix : new boolean[]{true, false}) {
            AMapLocationClient.setAddressService(inFix);
            JSONObject json = locate(main);
            assertEquals("东营区", json.getString("district"));
            assertEquals("370502", json.getString("districtcode"));
            assertEquals("", json.getString("provicecode"));
            assertEquals("", json.getString("citycode"));
        }
    }
}
