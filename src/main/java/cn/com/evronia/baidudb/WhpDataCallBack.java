/*
 * Base callback for asynchronous HTTP requests: subclasses receive the response text in
 * requestSuccess, while the default requestFailure posts message type 0 with no data through
 * WhpHandler, and handleMsg accepts that type without acting on it.
 */
package cn.com.evronia.baidudb;

import android.content.Context;
import android.os.Message;

import cn.com.quamevia.util.WhpHandler;

import okhttp3.Request;

public abstract class WhpDataCallBack implements WhpHandler.HandleMsgListener {
    private Context context;

    public WhpDataCallBack(Context context) {
        this.context = context;
    }

    /**
     * 请求成功
     *
     * @param Result
     */
    public abstract void requestSuccess(String Result);

    /**
     * Passes the type and data to WhpHandler.sendShow with this object as the HandleMsgListener.
     */
    public void sendMsg(int type, Object data) {
        WhpHandler.sendShow(type, data, this);
    }

    /**
     * 请求失败
     *
     * @param request
     * @param e
     */
    public void requestFailure(Request request, Exception e) {
        sendMsg(0, null);
    }

    @Override
    public void handleMsg(Message msg) {

        switch (msg.what) {
            case 0:
                break;
        }
    }
}
