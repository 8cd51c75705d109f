package cn.com.quamevia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.quamevia.util.Constants;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BusinessServer;

/** Shared set-up: the business-server stand-in on 127.0.0.1, and the page's bridge calls on MainActivity. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's TLS on both ends of the stand-in's HTTPS (Conscrypt breaks the JDK server's TLS set-up)
public abstract class AppTestBase {
    /**
     * One server serves every test class of the run; startServer replaces it before each class.
     */
    protected static BusinessServer server;
    /**
     * Counts across the whole run, so callback ids never repeat, e.g. "CommonPlugin1", then
     * "BaiduDhPlugin2".
     */
    private static int callbackIds;

    @BeforeClass
    public static void startServer() {
        if (server != null) {   // each test class starts with the server's data as shipped
            server.stop();
        }
        server = BusinessServer.start();
        // Set before any activity is built, so every request of the app, the OCR ones too, goes to
        // this server.
        Constants.SERVER = server.url();
        Constants.OCR_SERVER = server.url();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long millis) {
        // Idles before each check, so work posted to the main thread runs first. Even a timeout of
        // 0 checks at least once, and an interrupt counts as a timeout.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** True when the server stand-in has logged a request whose line contains the text. */
    public static boolean serverGot(String text) {
        return waitUntil(() -> server.log().stream().anyMatch(l -> l.contains(text)), 5000);
    }

    protected static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {   // what the page's cordova.js does: pick a bridge mode (no-op: results wait in the queue); without one Cordova drops them
            ((NativeToJsMessageQueue) field(appView(main), "nativeToJsMessageQueue")).setBridgeMode(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        appView(main).stopLoading();   // what the page's finished load does: ends Cordova's load timeout ("Application Error" after 20 s)
        return main;
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        try {
            Field f = CordovaActivity.class.getDeclaredField("appView");
            f.setAccessible(true);
            return (CordovaWebView) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a plug-in action as the page's bridge does; returns the callback id. */
    public static String exec(CordovaActivity activity, String service, String action, String argsJson) {
        String id = service + (++callbackIds);
        appView(activity).getPluginManager().exec(service, action, id, argsJson);
        return id;
    }

    /** The first result the plug-in sent for the callback id, waiting for it; null if none came. */
    public static PluginResult result(CordovaActivity activity, String callbackId, long millis) {
        PluginResult[] found = new PluginResult[1];
        // The array lets the lambda keep the result it found.
        waitUntil(() -> (found[0] = queued(activity, callbackId)) != null, millis);
        return found[0];
    }

    private static PluginResult queued(CordovaActivity activity, String callbackId) {
        try {
            Object queue = field(appView(activity), "nativeToJsMessageQueue");
            synchronized (queue) {   // the lock under which Cordova adds and takes messages
                // Messages stay here because bridge mode 0 never sends them on. The first match in
                // queue order wins.
                for (Object message : (List<?>) field(queue, "queue")) {
                    if (callbackId.equals(field(message, "jsPayloadOrCallbackId"))) {
                        return (PluginResult) field(message, "pluginResult");
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks only at fields declared by the object's own class, not by its superclasses.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
