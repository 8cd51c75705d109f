/*
 * Declares an empty public class in the plugin package, with no members.
 */
package cn.com.quamevia.plugin;

public class BaiduDhPlugin_$$ExternalSynthetic0 {

}
