/*
 * Speaks text with the system TextToSpeech engine as an application-wide singleton. Text given
 * before the engine finishes initializing is kept in pendingText and replayed from onInit. release
 * shuts the engine down and clears the singleton, so the next getInstance builds a new one.
 */
package cn.com.evronia;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 用系统 TextToSpeech 播报提醒；引擎就绪前给的文字在就绪后播报
 */
public class VoiceManager implements TextToSpeech.OnInitListener {
    private static VoiceManager instance;
    private final TextToSpeech textToSpeech;
    private String pendingText;

    private VoiceManager(Context context) {
        textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
    }

    public static synchronized VoiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceManager(context);
        }
        return instance;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(Locale.CHINA);
            if (pendingText != null) {
                playTTS(pendingText);
            }
        }
    }

    public void playTTS(String text) {
        int result = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "VoiceManager");
        // speak returns an error code while the engine is not ready, so the text is kept for
        // onInit. Only the latest failed text is kept, because a later call overwrites the earlier
        // pending text.
        pendingText = result == TextToSpeech.SUCCESS ? null : text;
    }

    public void release() {
        synchronized (VoiceManager.class) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
