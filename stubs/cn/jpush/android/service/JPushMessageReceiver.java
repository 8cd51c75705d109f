// Stand-in for JPush's JPushMessageReceiver: a RECEIVE_MESSAGE broadcast with a "content" extra arrives as a notification.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_CONTENT = "content";

    /** The broadcast that delivers a notification with this text to the app's receiver. */
    public static Intent notificationIntent(Context context, String content) {
        return new Intent(ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(EXTRA_CONTENT, content);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this action is handled here, and it reaches onNotifyMessageArrived. JPush also
        // calls onMessage and onNotifyMessageOpened.
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            NotificationMessage message = new NotificationMessage();
            message.notificationContent = intent.getStringExtra(EXTRA_CONTENT);
            onNotifyMessageArrived(context, message);
        }
    }

    public abstract void onMessage(Context context, CustomMessage customMessage);

    public abstract void onNotifyMessageArrived(Context context, NotificationMessage message);

    public abstract void onNotifyMessageOpened(Context context, NotificationMessage message);
}
