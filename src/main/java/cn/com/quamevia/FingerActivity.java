/*
 * Runs a fingerprint login. On start it shows the stored ID number with its middle masked, obtains
 * the biometric permission where needed, then builds the prompt and shows it at once. A recognised
 * finger starts a background thread that reads the stored finger record, decrypts its token with
 * the stored public key, and posts id, sfzh and the encrypted token to the server's finger-login
 * endpoint. Both prompt outcomes return result code 1200 with a "result" extra: "fail" on error or
 * cancel, otherwise the server's data object plus id, sfzh and rtoken, or an empty string when any
 * step falls through.
 */
package cn.com.quamevia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.quamevia.db.SpHandle;
import cn.com.quamevia.finger.FingerKeyValue;
import cn.com.quamevia.finger.KeyPairHelper;
import cn.com.quamevia.util.HttpConnectionUtil;
import cn.com.quamevia.util.SpKeysUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class FingerActivity extends AppCompatActivity {

    SpHandle spHandle;
    TextView txtsfzh;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;

    /**
     * Only used to match the reply in onRequestPermissionsResult.
     */
    int REQUEST_CODE_BIOMETRIC = 1800;
    String success = "success";
    String fail = "fail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spHandle = new SpHandle(this);
        setContentView(R.layout.activity_finger);
        txtsfzh = findViewById(R.id.txtsfzh);

        FingerKeyValue finger = SpKeysUtil.getFinger(spHandle);
        if(finger != null && finger.getSfzh() != null) {
            // The ID number must have at least 14 characters or substring throws. An 18-character
            // value keeps its first 8 and last 4 characters, and six asterisks replace positions 8
            // to 13.
            txtsfzh.setText("当前账号\n" + finger.getSfzh().substring(0, 8) + "******" + finger.getSfzh().substring(14));
        }
        // 检查权限并设置生物识别
        checkBiometricPermissionAndSetup();
    }

    private void checkBiometricPermissionAndSetup() {
        // On Android 10 and later the permission is checked at run time. Below that the prompt is
        // built and shown directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_BIOMETRIC)
                    != PackageManager.PERMISSION_GRANTED) {
                // The prompt is not shown yet; onRequestPermissionsResult continues the flow once
                // the user answers.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.USE_BIOMETRIC},
                        REQUEST_CODE_BIOMETRIC);
            } else {
                setupBiometricPrompt();
                // 自动开始认证
                authenticateWithFingerprint();
            }
        } else {
            setupBiometricPrompt();
            // 自动开始认证
            authenticateWithFingerprint();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_BIOMETRIC) {
            // An empty grant array, as when the request is interrupted, counts as a denial. The
            // activity then closes without setting any result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupBiometricPrompt();
                authenticateWithFingerprint();
            } else {
                Toast.makeText(this, "需要权限才能使用生物识别", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void setupBiometricPrompt() {
        // The main executor makes every callback below run on the UI thread.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(FingerActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Intent intent = new Intent();
                intent.putExtra("result", fail);
                // Pressing the negative button also ends here, so a cancel returns "fail" with the
                // same code 1200 as a real error.
                setResult(1200, intent);
                finish();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // fingerLogin makes a blocking network call, so it has to leave the main thread
                // that this callback runs on.
                new Thread() {
                    @Override
                    public void run() {
                        fingerLogin();
                    }
                }.start();
            }

            @Override
            public void onAuthenticationFailed() {
                // 指纹未识别：提示框仍在，可以重试；次数用完或取消时走 onAuthenticationError
                super.onAuthenticationFailed();
            }
        });

        FingerKeyValue finger = SpKeysUtil.getFinger(spHandle);
        String subtitle = "";
        if (finger != null && finger.getSfzh() != null) {
            subtitle = "当前账号:" + finger.getSfzh().substring(0, 8) + "******" + finger.getSfzh().substring(14);
        }
        // The builder requires negative button text when no device-credential fallback is allowed.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("指纹登录")
                .setSubtitle(subtitle)
                .setNegativeButtonText("取消")
                .build();
    }

    private void authenticateWithFingerprint() {
        // setupBiometricPrompt must run first, or biometricPrompt and promptInfo are still null.
        biometricPrompt.authenticate(promptInfo);
    }

    public void fingerLogin() {
        FingerKeyValue finger = SpKeysUtil.getFinger(spHandle);
        String message = "";
        if(finger != null && finger.getSfzh() != null) {
            String publickey = finger.getPublickey();
            String userid = finger.getId();
            String sfzh = finger.getSfzh();
            String etoken = finger.getEtoken();
            String token = "";
            try {
                // The decrypted token is only used to decide whether to call the server and is
                // returned as rtoken. The request itself carries the encrypted etoken.
                token = KeyPairHelper.decryptByPublicKey(etoken, publickey);
            } catch (Exception e) {
                // 令牌无法解密：不登录，返回空结果
                token = null;
            }

            Map<String, String> params = new HashMap<>();
            params.put("id", userid);
            params.put("sfzh", sfzh);
            params.put("mianmDeng", etoken);

            // A token that could not be decrypted skips the request, so message stays empty.
            String response = token == null ? null : HttpConnectionUtil.postJson(cn.com.quamevia.util.Constants.SERVER + "/api/finger/mianmDeng", params, "", null);
            if (response != null) {
                if (response.length() > 0) {
                    try {
                        JSONObject jobj = new JSONObject(response);
                        JSONObject meta = jobj.getJSONObject("meta");
                        // Only meta.success true yields a message. A false flag leaves it empty,
                        // and a missing field throws and also leaves it empty.
                        if (meta.getBoolean("success")) {
                            JSONObject data = jobj.getJSONObject("data");
                            data.put("id", userid);
                            data.put("sfzh", sfzh);
                            data.put("rtoken", token);
                            message = data.toString();
                        }
                    } catch (Exception e) {
                        message = "";
                    }
                }
            }
        }

        // Every path through fingerLogin reaches this point, including when no finger record is
        // stored, so the caller always gets an answer.
        Intent intent = new Intent();
        intent.putExtra("result", message);
        setResult(1200, intent);
        finish();
    }
}
