/*
 * Runs FingerCheckPlugin actions through the page bridge, with biometric support switched on
 * ShadowBiometricManager, and walks through the fingerprint login. fingerLogin starts
 * FingerActivity for a result; the test builds that screen from the captured intent, drives the
 * shadow prompt, passes the screen's result back to MainActivity, and reads what the page callback
 * received. openFinger registers with the test server and stores a local record, which
 * fingerIsOpened, stopFinger and login then read. loginCall and loginStart connect login to
 * result, so result(finger) must follow a login().
 */
package cn.com.quamevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.widget.TextView;

import cn.com.quamevia.db.SpHandle;
import cn.com.quamevia.util.Constants;
import cn.com.quamevia.util.SpKeysUtil;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** FingerCheckPlugin's actions from the page's bridge, the fingerprint login (FingerActivity) among them. */
public class FingerLoginTest extends AppTestBase {
    private static final String SFZH = "370502198001011234";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Both fields are set by login and read by result(FingerActivity).
     */
    private String loginCall;
    private ShadowActivity.IntentForResult loginStart;

    @Before
    public void start() {
        main = startMain();
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        // Biometrics start out available in every test; individual tests turn them off.
        biometrics(true);
    }

    @Test
    public void fingerCheckAnswersFromTheDevicesBiometricSupport() {
        assertEquals("success", call("fingerCheck", "[]"));
        biometrics(false);
        assertEquals("fail", call("fingerCheck", "[]"));
    }

    @Test
    public void actionsCalledTogetherEachAnswerTheirOwnCaller() {
        // openFinger is left pending while fingerCheck answers fail. The pending call must still
        // get its own success, awaited for up to 15 s.
        String open = exec(main, "FingerCheckPlugin", "openFinger", "[\"" + SFZH + "\",\"rtk-5\"]");
        biometrics(false);
        assertEquals("fail", call("fingerCheck", "[]"));
        assertEquals("success", result(main, open, 15000).getStrMessage());
    }

    @Test
    public void saveTokenStoresTheTokens() {
        assertEquals("success", call("saveToken", "[\"tk-1\",\"rtk-1\"]"));
        // saveToken copies the first token into both Constants classes and keeps the second as
        // rBearToken.
        assertEquals("tk-1", Constants.bearToken);
        assertEquals("rtk-1", Constants.rBearToken);
        assertEquals("tk-1", cn.com.evronia.util.Constants.baerToken);
    }

    @Test
    public void openThenLoginReturnsTheUserWithIdNumberAndToken() throws Exception {
        assertEquals("success", call("openFinger", "[\"" + SFZH + "\",\"rtk-open\"]"));
        assertEquals(SFZH, call("fingerIsOpened", "[]"));

        String id = storedId();
        FingerActivity finger = login();
        // The screen shows the stored id number with its middle digits masked.
        assertEquals("当前账号\n37050219******1234", ((TextView) finger.findViewById(R.id.txtsfzh)).getText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The user JSON combines sfzh and rtoken from the stored record, name from the server, and
        // the record id read before login.
        JSONObject user = new JSONObject(result(finger));
        assertEquals(SFZH, user.getString("sfzh"));
        assertEquals("rtk-open", user.getString("rtoken"));
        assertEquals("张三", user.getString("name"));     // from the server, which knows the registered key
        assertEquals(id, user.getString("id"));
    }

    @Test
    public void aTokenThatCannotBeDecryptedReturnsNoUser() {
        assertEquals("success", call("openFinger", "[\"" + SFZH + "\",\"rtk-bad\"]"));
        // Replaces the stored finger_publickey, so the token cannot be decrypted. The unchanged
        // login count shows the server was not asked.
        app.getSharedPreferences("whpys", 0).edit().putString("finger_publickey", "AAAA").commit();
        long asked = logins();
        FingerActivity finger = login();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("", result(finger));
        assertEquals(asked, logins());
    }

    @Test
    public void stopDeletesTheFingerOnTheServerAndOnTheDevice() {
        assertEquals("success", call("openFinger", "[\"" + SFZH + "\",\"rtk-stop\"]"));
        String id = storedId();
        assertEquals("success", call("stopFinger", "[\"rtk-stop\"]"));
        // The server log must show a delete carrying both the stored record id and the id number.
        assertTrue(server.log().stream().anyMatch(l -> l.contains("/api/finger/deleteFinger")
                && l.contains("id=" + id) && l.contains("sfzh=" + SFZH)));
        assertEquals("fail", call("fingerIsOpened", "[]"));
    }

    @Test
    public void fingerIsOpenedFailsWithoutRecordOrWithoutBiometrics() {
        assertEquals("fail", call("fingerIsOpened", "[]"));
        assertEquals("success", call("openFinger", "[\"" + SFZH + "\",\"rtk-2\"]"));
        biometrics(false);
        assertEquals("fail", call("fingerIsOpened", "[]"));
    }

    @Test
    public void openFingerFailsWhenTheServerRefuses() {
        // An empty id number makes the server refuse, and no record is kept.
        assertEquals("fail", call("openFinger", "[\"\",\"rtk-3\"]"));
        assertEquals("fail", call("fingerIsOpened", "[]"));
    }

    @Test
    public void openFingerKeepsNoRecordWhenTheServerCannotSaveIt() {
        String up = Constants.SERVER;
        Constants.SERVER = "http://127.0.0.1:9";   // the network is down
        try {
            assertEquals("fail", call("openFinger", "[\"" + SFZH + "\",\"rtk-6\"]"));
        } finally {
            Constants.SERVER = up;
        }
        // No local record remains once the server could not save it.
        assertEquals("fail", call("fingerIsOpened", "[]"));
    }

    @Test
    public void loginWithNoFingerprintStoredReturnsNoUser() {
        long asked = logins();
        FingerActivity finger = login();
        // Without a stored record, the label shows the plain title instead of a masked number.
        assertEquals("指纹登录", ((TextView) finger.findViewById(R.id.txtsfzh)).getText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("", result(finger));
        assertEquals(asked, logins());
    }

    @Test
    public void failedOrCancelledAuthenticationReturnsFail() {
        assertEquals("success", call("openFinger", "[\"" + SFZH + "\",\"rtk-4\"]"));
        long asked = logins();
        FingerActivity finger = login();
        // Lockout and user cancel both answer fail, and neither asks the server to log in.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "尝试次数过多");
        assertEquals("fail", result(finger));
        finger = login();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消");
        assertEquals("fail", result(finger));
        assertEquals(asked, logins());
    }

    @Test
    public void anUnrecognisedFingerMayTryAgain() throws Exception {
        assertEquals("success", call("openFinger", "[\"" + SFZH + "\",\"rtk-5\"]"));
        FingerActivity finger = login();
        // After one failed attempt the screen stays open for at least 500 ms, and the next success
        // still completes the login.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertFalse(waitUntil(finger::isFinishing, 500));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("rtk-5", new JSONObject(result(finger)).getString("rtoken"));
    }

    private void biometrics(boolean on) {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(on);
    }

    private String call(String action, String args) {
        // Fifteen seconds allows for actions that wait on the server.
        PluginResult r = result(main, exec(main, "FingerCheckPlugin", action, args), 15000);
        assertNotNull(action + " gave no answer", r);
        return r.getStrMessage();
    }

    /** The page's fingerLogin call, and the screen that it starts. */
    private FingerActivity login() {
        loginCall = exec(main, "FingerCheckPlugin", "fingerLogin", "[]");
        // getNextStartedActivityForResult takes the intent that fingerLogin started off the list,
        // so each login needs its own start.
        loginStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FingerActivity.class.getName(), loginStart.intent.getComponent().getClassName());
        // setup() runs create, start and resume, so a prompt session exists for
        // ShadowBiometricPrompt to complete.
        return Robolectric.buildActivity(FingerActivity.class, loginStart.intent).setup().get();
    }

    private String storedId() {
        // Reads back the id of the finger record that openFinger stored on the device.
        return SpKeysUtil.getFinger(new SpHandle(app)).getId();
    }

    /** What the page's fingerLogin callback receives once the screen has answered. */
    private String result(FingerActivity finger) {
        // The test waits for the screen to finish, then hands its result and intent to
        // MainActivity itself, since the screen was built on its own and not by MainActivity.
        assertTrue(waitUntil(finger::isFinishing, 10000));
        shadowOf(main).receiveResult(loginStart.intent, shadowOf(finger).getResultCode(), shadowOf(finger).getResultIntent());
        PluginResult r = result(main, loginCall, 5000);
        assertNotNull("fingerLogin gave no answer", r);
        return r.getStrMessage();
    }

    private static long logins() {
        // Counts logged requests to the login path; comparing the count before and after shows
        // whether the screen asked the server.
        return server.log().stream().filter(l -> l.contains("/api/finger/mianmDeng")).count();
    }
}
