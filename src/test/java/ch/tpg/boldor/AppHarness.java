package ch.tpg.boldor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the device would and plays the web code's part: posts plugin calls to
 * Capacitor's androidBridge and reads the replies that the bridge evaluates in the WebView.
 */
public class AppHarness implements AutoCloseable {
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppHarness() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts one call as the web code does and returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(CALLBACK_IDS.incrementAndGet());
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .put("type", "message");
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Idles the main looper until the reply for callbackId arrives; null if none came. */
    public JSONObject awaitReply(String callbackId) throws Exception {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains(marker)) {
                int start = js.indexOf('{');
                return new JSONObject(js.substring(start, js.lastIndexOf('}') + 1));
            }
            Thread.sleep(20);
        }
        return null;
    }

    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return awaitReply(post(pluginId, methodName, options));
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }
}
