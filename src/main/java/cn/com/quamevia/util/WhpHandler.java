/*
 * A lazily created singleton Handler on the main looper that delivers messages to listeners on the
 * UI thread. Messages sent through the Handler go to the single listener last set by
 * setHandleMsgListener, and each call replaces the one before. sendShow skips handleMessage: it
 * posts a Runnable that hands its own Message to the listener passed in that call.
 */
package cn.com.quamevia.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 主线程消息分发：sendMessage 的消息交给 setHandleMsgListener 设定的监听，sendShow 的消息交给指定监听
 */
public class WhpHandler extends Handler {
    private static WhpHandler instance;
    private HandleMsgListener listener;

    public interface HandleMsgListener {
        void handleMsg(Message msg);
    }

    private WhpHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Synchronized so that two threads asking for the first time cannot each create an instance.
     */
    public static synchronized WhpHandler getInstance() {
        if (instance == null) {
            instance = new WhpHandler();
        }
        return instance;
    }

    public void setHandleMsgListener(HandleMsgListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while no listener is set are dropped.
        if (listener != null) {
            listener.handleMsg(msg);
        }
    }

    /** 在主线程把 (type, data) 交给 l */
    public static void sendShow(int type, Object data, final HandleMsgListener l) {
        // This Message is never queued; it only carries what and obj to l when the posted Runnable
        // runs on the main thread.
        final Message msg = new Message();
        msg.what = type;
        msg.obj = data;
        getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.handleMsg(msg);
                }
            }
        });
    }
}
