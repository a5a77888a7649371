/*
 * Plays the device browser in tests. install registers a package with a VIEW filter for http and
 * https links and a Custom Tabs service bound in-process to TabsService, so the library finds a
 * custom-tab browser. An instance loads pages with OkHttp, with automatic redirects turned off.
 * follow walks Location headers itself and returns the first one that is not http as the deep
 * link; otherwise it stores the page. submit and click parse the last stored page with regular
 * expressions, so they need a prior load that ended on a page; url and page change with every
 * request.
 */
package ch.tpg.boldor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's browser as the tests play it: a package that answers VIEW for web links and the
 * Custom Tabs service, and that loads pages from the stand-ins, follows their redirects and stops
 * at a link to another scheme (the app's deep link), as a browser hands those to the system.
 */
public final class Browser {
    public static final String PACKAGE = "org.example.browser";
    /**
     * Automatic redirects are off so follow can inspect each Location, including app schemes that
     * OkHttp cannot request.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().followRedirects(false).build();

    /** The last page that was loaded and its URL. */
    public String url;
    public String page;

    public static void install(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "120.0.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(info);

        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
        // The activity is added before its intent filter so the filter has a component to attach
        // to.
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // DEFAULT and BROWSABLE together with the http and https schemes let implicit VIEW intents
        // for web links resolve to this package.
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addIntentFilterForActivity(activity, view);

        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // Binding to this component hands back the in-process TabsService stub instead of a real
        // service connection.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new TabsService());
    }

    /** The browser's Custom Tabs service: accepts warm-up and sessions. */
    private static final class TabsService extends ICustomTabsService.Stub {
        @Override
        public boolean warmup(long flags) {
            // Warm-up and sessions always succeed, so the client proceeds to launch the tab.
            return true;
        }

        @Override
        public boolean newSession(ICustomTabsCallback callback) {
            return true;
        }

        @Override
        public boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras) {
            return true;
        }

        @Override
        public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
            return true;
        }

        @Override
        public Bundle extraCommand(String commandName, Bundle args) {
            return null;
        }

        @Override
        public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) {
            // Optional features report false, meaning unsupported.
            return false;
        }

        @Override
        public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri postMessageOrigin) {
            return false;
        }

        @Override
        public boolean requestPostMessageChannelWithExtras(ICustomTabsCallback callback, Uri postMessageOrigin, Bundle extras) {
            return false;
        }

        @Override
        public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) {
            // A negative result means the message was not delivered.
            return -1;
        }

        @Override
        public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras) {
            return false;
        }

        @Override
        public boolean receiveFile(ICustomTabsCallback callback, Uri uri, int purpose, Bundle extras) {
            return false;
        }
    }

    /** Loads url and follows https redirects; returns the deep link it ended on, or null on a page. */
    public String load(String url) throws IOException {
        // A plain GET; its outcome is the same as follow's.
        return follow(new Request.Builder().url(url).build());
    }

    /** Submits the page's form with these fields, as the user would. */
    public String submit(String... fields) throws IOException {
        // Matches only the first form written exactly as method="post" followed by action in
        // double quotes.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        if (!action.find()) {
            throw new IllegalStateException("no form on " + url);
        }
        FormBody.Builder form = new FormBody.Builder();
        // Fields alternate between name and value, so submit("username", "alice", "password", "x")
        // adds two fields.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        String target = okhttp3.HttpUrl.get(url).resolve(action.group(1).replace("&amp;", "&")).toString();
        return follow(new Request.Builder().url(target).post(form.build()).build());
    }

    /** Follows the page's link whose text is the given word. */
    public String click(String text) throws IOException {
        // The link text is quoted so characters in it match literally, and only anchors with
        // exactly this markup are found.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(text) + "</a>").matcher(page);
        if (!link.find()) {
            throw new IllegalStateException("no link " + text + " on " + url);
        }
        String href = link.group(1);
        // An http href is loaded; any other href is returned as the deep link without a request.
        return href.startsWith("http") ? load(href) : href;
    }

    private String follow(Request request) throws IOException {
        while (true) {
            try (Response response = HTTP.newCall(request).execute()) {
                // Updated on every hop, so url ends as the last http URL requested, including when
                // a deep link is returned.
                url = request.url().toString();
                String location = response.header("Location");
                if (response.isRedirect() && location != null) {
                    if (!location.startsWith("http")) {
                        return location;
                    }
                    // Each redirect is followed with a fresh GET, so a form POST turns into GETs
                    // after its first redirect.
                    request = new Request.Builder().url(location).build();
                    continue;
                }
                // The body is read inside the try, before the response closes, and kept for submit
                // and click.
                page = response.body().string();
                return null;
            }
        }
    }
}
