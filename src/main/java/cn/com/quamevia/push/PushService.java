package cn.com.quamevia.push;

import cn.jpush.android.service.JCommonService;

/** JPush SDK 的公共服务 */
public class PushService extends JCommonService {}
