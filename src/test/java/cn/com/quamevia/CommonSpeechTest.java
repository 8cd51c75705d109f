/*
 * Checks three ways text reaches the text-to-speech engine: a CommonPlugin call through the page
 * bridge, a broadcast built by the push receiver's notificationIntent, and the BaiduTTS plugin's
 * speak action, whose callback message is also checked. The helper spoken polls the shadow of the
 * most recently created TextToSpeech, so each check sees only the newest engine instance.
 */
package cn.com.quamevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import cn.jpush.android.service.JPushMessageReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

/** Speech: CommonPlugin voiceBrd, a spoken push notification and BaiduTTS speak. */
public class CommonSpeechTest extends AppTestBase {
    /**
     * Polls for up to 3000 ms until the newest TextToSpeech has spoken exactly this text. It
     * returns false on timeout, and also while no engine has been created.
     */
    private static boolean spoken(String text) {
        return waitUntil(() -> {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            return tts != null && text.equals(shadowOf(tts).getLastSpokenText());
        }, 3000);
    }

    @Test
    public void voiceBrdSpeaksTheText() {
        MainActivity main = startMain();
        exec(main, "CommonPlugin", "voiceBrd", "[\"前方禁行区，请绕行\"]");
        assertTrue(spoken("前方禁行区，请绕行"));
    }

    @Test
    public void pushNotificationIsSpoken() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(JPushMessageReceiver.notificationIntent(app, "请于18点前驶离禁行区"));
        assertTrue(spoken("请于18点前驶离禁行区"));
    }

    @Test
    public void baiduTtsSpeaksAndAnswers() {
        MainActivity main = startMain();
        String id = exec(main, "BaiduTTS", "speak", "[\"已到达目的地\"]");
        // the first call waits a second for the engine, which gets ready meanwhile
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Advancing the main looper by a second lets the plug-in's delayed work run; result then
        // polls up to 3000 ms for the callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Speaking: 已到达目的地", result(main, id, 3000).getStrMessage());
        assertTrue(spoken("已到达目的地"));
    }

    @Test
    public void baiduTtsCalledOnTheBridgeThreadWaitsForTheEngine() throws Exception {
        MainActivity main = startMain();
        String[] id = new String[1];
        // join makes sure exec has returned the callback id before the engine is initialised, so
        // the answer checked below can only come after onInit and the one-second idle.
        Thread bridge = new Thread(() -> id[0] = exec(main, "BaiduTTS", "speak", "[\"请减速慢行\"]"));   // a thread without a looper
        bridge.start();
        bridge.join();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Speaking: 请减速慢行", result(main, id[0], 3000).getStrMessage());
    }
}
