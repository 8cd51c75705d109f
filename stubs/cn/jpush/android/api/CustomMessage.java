// Stand-in for JPush's CustomMessage: the app only names the type.
package cn.jpush.android.api;

public class CustomMessage {
}
