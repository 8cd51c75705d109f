// Stand-in for JPush's NotificationMessage: the text of a notification push.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationContent;
}
