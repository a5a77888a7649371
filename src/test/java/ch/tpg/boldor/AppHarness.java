package ch.tpg.boldor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import ch.sbb.spc.CustomTabActivity;
import ch.sbb.spc.OAuthActivity;
import ch.sbb.spc.OAuthManager;
import ch.sbb.spc.R;
import ch.sbb.spc.SwissPassMobileAGBActivity;
import ch.sbb.spc.Token;
import ch.sbb.spc.TokenStore;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the device would and plays the web code's part: posts plugin calls to
 * Capacitor's androidBridge and reads the replies that the bridge evaluates in the WebView.
 */
public class AppHarness implements AutoCloseable {
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public final Browser browser = new Browser();

    public AppHarness() throws Exception {
        this(true);
    }

    /** Starts the app on a device with the stand-ins, and with or without a custom-tab browser. */
    public AppHarness(boolean withBrowser) throws Exception {
        StandIns.start();
        if (withBrowser) {
            Browser.install(RuntimeEnvironment.getApplication());
        }
        connectNetwork();
        // the install grants the manifest's normal permissions, as a device does
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.USE_FINGERPRINT");
        startProviders();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Starts the manifest's content providers as the device does with the app (Robolectric does
     * not): androidx.startup's, which initializes WorkManager. Both keep their instances in
     * statics, which outlive Robolectric's per-test application, so they are cleared first.
     */
    private static void startProviders() throws Exception {
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "ch.tpg.boldor.androidx-startup");
    }

    /** The device is online: its active network is connected and validated. */
    private static void connectNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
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
        return awaitReply(callbackId, 20_000);
    }

    public JSONObject awaitReply(String callbackId, long millis) throws Exception {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        long deadline = System.currentTimeMillis() + millis;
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

    /** initSDK for the test environment, as the web code calls it. */
    public JSONObject initSDK(String clientId) throws Exception {
        return call("Swisspass", "initSDK", new JSONObject().put("environment", "test").put("provider", "tpg")
                .put("clientId", clientId).put("deeplink", "ch.tpg.boldor"));
    }

    /** Waits for the activity that the app starts for a result, as the system would start it. */
    public Intent awaitActivityForResult() throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && started.requestCode != -1) {
                return started.intent;
            }
            if (started == null) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no activity was started for a result");
    }

    /** Starts the custom tab that the app asked for; the browser's URL is in {@link #tabUrl}. */
    public ActivityController<CustomTabActivity> openCustomTab(Intent request) {
        return Robolectric.buildActivity(CustomTabActivity.class, request).setup();
    }

    /** The URL that the custom tab handed to the browser. */
    public static String tabUrl(ActivityController<CustomTabActivity> tab) {
        Intent view = shadowOf(tab.get()).getNextStartedActivity();
        while (!Browser.PACKAGE.equals(view.getPackage())) {
            view = shadowOf(tab.get()).getNextStartedActivity();
        }
        return view.getDataString();
    }

    /** The browser hands the app's deep link to the system, which starts OAuthActivity with it. */
    public void followDeepLink(ActivityController<CustomTabActivity> tab, String deepLink) {
        Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))).setup();
        Intent redirect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!CustomTabActivity.CUSTOM_TAB_REDIRECT_ACTION.equals(redirect.getAction())) {
            redirect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        tab.newIntent(redirect);
    }

    /** The user comes back from the browser to the app without a redirect. */
    public void returnWithoutRedirect(ActivityController<CustomTabActivity> tab) {
        tab.pause().resume();
    }

    /** The finished activity's result reaches the app. */
    public void deliverResult(Intent request, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    /** openLoginPage, played through to its reply with the user signing in in the browser. */
    public JSONObject login(String user, String password) throws Exception {
        String callbackId = post("Swisspass", "openLoginPage", new JSONObject());
        Intent request = awaitActivityForResult();
        ActivityController<CustomTabActivity> tab = openCustomTab(request);
        browser.load(tabUrl(tab));
        followDeepLink(tab, browser.submit("username", user, "password", password));
        deliverResult(request, tab.get());
        JSONObject reply = awaitReply(callbackId);
        // A new subject's login broadcasts the deactivation of the previous user's pass, which
        // runs in the background; it is given the moment it needs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        return reply;
    }

    /**
     * activateSwissPassMobile played through: the terms screen's WebView loads the stand-in's
     * page (the test plays the WebView engine's part) and the user accepts or goes back.
     */
    public JSONObject activate(boolean accept) throws Exception {
        String callbackId = post("Swisspass", "activateSwissPassMobile", new JSONObject());
        Intent request = awaitActivityForResult();
        ActivityController<SwissPassMobileAGBActivity> terms =
                Robolectric.buildActivity(SwissPassMobileAGBActivity.class, request).setup();
        WebView web = terms.get().findViewById(R.id.agb_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        browser.load(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        if (accept) {
            terms.get().findViewById(R.id.next_button).performClick();
        } else {
            terms.get().onBackPressed();
        }
        deliverResult(request, terms.get());
        return awaitReply(callbackId);
    }

    /** The token as the app stored it (encrypted in its preferences), or null. */
    public static Token storedToken() throws Exception {
        Field store = OAuthManager.class.getDeclaredField("store");
        store.setAccessible(true);
        return ((TokenStore) store.get(OAuthManager.INSTANCE)).loadOIDCToken();
    }

    /** Waits for a dialog on screen, running what is posted to the main looper. */
    public static AlertDialog dialog() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }
}
