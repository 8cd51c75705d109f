/*
 * Speaks text passed from JavaScript through Android's TextToSpeech engine. initialize creates the
 * engine, and its listener later sets the Chinese locale and flips isTTSInitialized. execute
 * routes "speak" to speak, which talks at once if the engine is ready. Otherwise it retries a
 * single time after one second on the main looper. isSpeaking allows only one pending retry, so
 * other calls made in that window fail immediately. onDestroy stops and releases the engine.
 */
package cn.com.quamevia.plugin;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class BaiduTTS extends CordovaPlugin {

    private static final String TAG = "BaiduTTS";
    private TextToSpeech textToSpeech;
    private boolean isTTSInitialized = false;
    private boolean isSpeaking = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Initialize and set up TextToSpeech
        textToSpeech = new TextToSpeech(cordova.getActivity(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                textToSpeech.setLanguage(Locale.CHINESE);
                isTTSInitialized = true;
            } else {
                Log.e(TAG, "TextToSpeech initialization failed");
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("speak".equals(action)) {
            String text = args.getString(0);
            speak(text, callbackContext);
            return true;
        }
        return false;
    }

    private void speak(String text, CallbackContext callbackContext) {
        if (isTTSInitialized) {
            // QUEUE_FLUSH drops any utterance still queued or playing, so the newest text wins;
            // success is reported once the text is queued, not when speaking ends.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            callbackContext.success("Speaking: " + text);
        } else {
            // Only the first call made while the engine is not ready schedules a retry; isSpeaking
            // turns away the rest until that retry runs.
            if (!isSpeaking) {
                isSpeaking = true;
                // Wait for TextToSpeech to be initialized (on the main looper: the bridge thread has none)
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isTTSInitialized) {
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                        callbackContext.success("Speaking: " + text);
                    } else {
                        callbackContext.error("TextToSpeech not initialized");
                    }
                    // Cleared whether or not the engine came up, so a later call can wait once
                    // more.
                    isSpeaking = false;
                }, 1000); // Adjust the delay time as needed
            } else {
                callbackContext.error("TextToSpeech not initialized");
            }
        }
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }
}
