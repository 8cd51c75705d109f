/*
 * Checks what happens at app start. Fences, forbidden zones and hazmat lines are loaded from the
 * server, and the manifest disallows cleartext traffic. MainActivity's version check shows an
 * update dialog when the server reports a higher version: its confirm button downloads the APK and
 * starts an installer view intent. An equal version shows no dialog. The @After method sets the
 * server back to 1.0.0 so later tests see no update.
 */
package cn.com.quamevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start loads its fences and lines, and MainActivity checks for an update. */
public class AppStartTest extends AppTestBase {
    @After
    public void sameVersion() {
        server.setVersion("1.0.0");
    }

    @Test
    public void startLoadsFencesZonesAndLinesFromTheServer() {
        WhpApplication app = (WhpApplication) RuntimeEnvironment.getApplication();
        WhpysGeoFence fence = app.getWhpysGeoFence();
        // Waits up to ten seconds, since loading runs asynchronously after the application is
        // created.
        assertTrue(waitUntil(() -> fence.getGeoFences().containsKey("dy_geofence")
                && fence.getGeoFences().size() > 1 && !fence.getForbiddenMap().isEmpty()
                && !app.getWhpLines().isEmpty(), 10000));
        // the Dongying centre is inside the city fence, a point far out at sea is not
        assertTrue(fence.isIndy(118.675, 37.434));
        assertTrue(!fence.isIndy(121.5, 38.9));
    }

    @Test
    public void theAppSendsNothingInCleartext() {   // the server is reached over HTTPS only (the tests' stand-in too)
        // A zero bit means the app may not open plain HTTP connections.
        assertEquals(0, RuntimeEnvironment.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC);
    }

    @Test
    public void newVersionOffersTheDownloadAndHandsTheApkToTheInstaller() {
        server.setVersion("2.0.0");
        MainActivity activity = startMain();
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // the start's permission request may be queued before or after the installer
        assertTrue(waitUntil(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(install[0].getAction()), 10000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // Confirms the APK was actually fetched from the server before the installer was started.
        assertTrue(serverGot("GET /app/whpys.apk"));
    }

    @Test
    public void sameVersionShowsNoDialog() {
        // Counts the version requests made so far, so the wait below passes only on this start's
        // own request.
        long asked = server.log().stream().filter(l -> l.contains("/app/version.jsp")).count();
        startMain();
        assertTrue(waitUntil(() -> server.log().stream().filter(l -> l.contains("/app/version.jsp")).count() > asked, 5000));
        // Waits an extra half second so that a late dialog would still be seen by the check below.
        waitUntil(() -> false, 500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
