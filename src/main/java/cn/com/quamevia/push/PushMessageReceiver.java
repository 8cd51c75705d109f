/*
 * Handles JPush callbacks: each arriving notification's text is logged, then passed with the
 * application's AMapNavi to WhpUtil.playText, while custom messages go to processCustomMessage.
 */
package cn.com.quamevia.push;

import android.content.Context;
import android.util.Log;

import cn.com.quamevia.WhpApplication;
import cn.com.quamevia.util.WhpUtil;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/** 自定义接收器 */
public class PushMessageReceiver extends JPushMessageReceiver {
	private static final String TAG = "PushMessageReceiver";
	
	@Override
	public void onMessage(Context context, CustomMessage customMessage) {
		processCustomMessage(context, customMessage);
	}

	@Override
	public void onNotifyMessageArrived(Context context, NotificationMessage message) {
		Log.d(TAG, "[onNotifyMessageArrived] " + message.notificationContent);
		
		// Any exception from the cast or playText is only logged, so a failure never leaves this
		// callback.
		try {
			// The application context must be a WhpApplication, or the cast throws.
			WhpUtil.playText(((WhpApplication) context.getApplicationContext()).getAMapNavi(), message.notificationContent);
		} catch (Exception e) {
			Log.d(TAG, "[onNotifyMessageArrivedException] " + e.getMessage());
		}
	}

	@Override
	public void onNotifyMessageOpened(Context context, NotificationMessage message) {
	}

	private void processCustomMessage(Context context, CustomMessage customMessage) {
	}
}
