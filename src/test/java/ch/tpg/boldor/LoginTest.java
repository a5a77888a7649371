/*
 * Drives the plugin's initSDK and openLoginPage calls end to end through an AppHarness hosted by
 * Robolectric. Every test opens the harness in try-with-resources so it is closed afterwards. The
 * login tests follow a fixed order: post the bridge call, wait for the startActivityForResult
 * intent, open the custom tab from it, load and submit the login page, then follow or abandon the
 * redirect. Only after that do they deliver the activity result and await the bridge reply.
 * Assertions check the reply, the login SDK's singletons and the token it stores.
 */
package ch.tpg.boldor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import ch.sbb.spc.ClientFactory;
import ch.sbb.spc.CustomTabActivity;
import ch.sbb.spc.Environment;
import ch.sbb.spc.Settings;
import ch.sbb.spc.SwissPassLoginClient;
import ch.sbb.spc.SwissPassLoginTaskManager;
import ch.sbb.spc.SwissPassMobileTaskManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** initSDK and openLoginPage, through the bridge, against the login stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void initSdkCreatesTheClientsForTheEnvironmentAndAgainOnASecondCall() throws Exception {
        try (AppHarness app = new AppHarness()) {
            // The first init must succeed and fill the shared singletons. The login and mobile
            // task managers are then checked to hold the same environment and the very same client
            // instance.
            assertTrue(app.initSDK("other-app").getBoolean("success"));
            SwissPassLoginClient first = SwissPassLoginClient.getInstance();
            assertEquals(Environment.DEVELOPMENT, first.getEnvironment());
            assertEquals("ch.tpg.boldor://oauth/callback", SwissPassLoginTaskManager.INSTANCE.getSettings().getRedirectAppUrl());
            assertEquals(Environment.DEVELOPMENT, SwissPassMobileTaskManager.INSTANCE.getSettings().getEnvironment());
            assertEquals(first, SwissPassMobileTaskManager.INSTANCE.getSwissPassLoginClient());

            // A second initSDK builds a new singleton instead of reusing the old one, so the
            // instance differs and carries the new client id.
            assertTrue(app.initSDK("boldor-app").getBoolean("success"));
            assertNotEquals(first, SwissPassLoginClient.getInstance());
            assertEquals("boldor-app", SwissPassLoginClient.getInstance().getClientID());

            // An unknown environment throws on the plugin thread, as on the device, and never settles.
            AtomicReference<Throwable> thrown = new AtomicReference<>();
            // The exception is raised on another thread and never reaches the test, so a default
            // handler records it. The handler is set back to null right after the wait so later
            // tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> thrown.set(error));
            String unknown = app.post("Swisspass", "initSDK", new JSONObject().put("environment", "PROD")
                    .put("provider", "tpg").put("clientId", "other-app").put("deeplink", "ch.tpg.boldor"));
            // The call never settles, so the 2000 ms wait ends with null.
            assertNull(app.awaitReply(unknown, 2_000));
            Thread.setDefaultUncaughtExceptionHandler(null);
            // The message is two causes deep, so getCause is unwrapped twice. String.valueOf of
            // the caught throwable is used as the failure text so that a different exception shows
            // up in the report.
            assertTrue(String.valueOf(thrown.get()), thrown.get().getCause().getCause().getMessage().equals("Unknown environment: PROD"));
        }
    }

    @Test
    public void aLoginClientNeedsSavedSettingsAndStaysReachableOnceMade() throws Exception {
        try (AppHarness app = new AppHarness()) {
            // Building a client directly, with no settings saved by the factory, throws
            // InstantiationException.
            assertThrows(InstantiationException.class, () -> new SwissPassLoginClient(app.activity, Environment.DEVELOPMENT));

            // the caller keeps no reference to the client the factory makes
            new ClientFactory<>(app.activity).createLoginClient(
                    new Settings("boldor-app", "tpg", "ch.tpg.boldor://oauth/callback", Environment.DEVELOPMENT));
            // A collection is requested after the only local reference is dropped; getInstance
            // must still return the client the factory made.
            System.gc();
            assertEquals("boldor-app", SwissPassLoginClient.getInstance().getClientID());
        }
    }

    @Test
    public void openLoginPageResolvesWithTheSignedInUsersToken() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            String callbackId = app.post("Swisspass", "openLoginPage", new JSONObject());
            Intent request = app.awaitActivityForResult();
            ActivityController<CustomTabActivity> tab = app.openCustomTab(request);
            // The tab's URL is the authorization request, which must use the S256 PKCE method and
            // the app's deep-link callback as its redirect URI.
            Uri authorize = Uri.parse(AppHarness.tabUrl(tab));
            assertEquals("login-test.travelcard.example", authorize.getHost());
            assertEquals("S256", authorize.getQueryParameter("code_challenge_method"));
            assertEquals("ch.tpg.boldor://oauth/callback", authorize.getQueryParameter("redirect_uri"));

            // Loading the authorize URL yields null. A successful submit below yields the value
            // that followDeepLink hands to the tab.
            assertNull(app.browser.load(authorize.toString()));
            app.followDeepLink(tab, app.browser.submit("username", "alice", "password", "alice-secret"));
            // The result reaches the requesting activity only after the deep link reached the tab,
            // so the SDK has seen the redirect before it reads the result.
            app.deliverResult(request, tab.get());
            JSONObject reply = app.awaitReply(callbackId);

            assertTrue(reply.toString(), reply.getBoolean("success"));
            JSONObject token = reply.getJSONObject("data");
            assertEquals(0, token.getInt("errorCode"));
            assertTrue(token.getString("accessToken").startsWith("1000001."));
            // Three dot-separated parts is the header.payload.signature shape of a JWT.
            assertTrue(token.getString("idToken").split("\\.").length == 3);
            // The reply's token must also be the one the SDK persisted.
            assertEquals(token.getString("accessToken"), AppHarness.storedToken().getAccessToken());
        }
    }

    @Test
    public void aWrongPasswordShowsTheFormAgainAndReturningToTheAppCancels() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            String callbackId = app.post("Swisspass", "openLoginPage", new JSONObject());
            Intent request = app.awaitActivityForResult();
            ActivityController<CustomTabActivity> tab = app.openCustomTab(request);
            app.browser.load(AppHarness.tabUrl(tab));

            // With a wrong password, submit returns null and the page shows the form again with an
            // error text.
            assertNull(app.browser.submit("username", "alice", "password", "wrong"));
            assertTrue(app.browser.page.contains("Wrong name or password"));

            // Leaving the tab without any redirect makes the call reject with SPC_ERROR_CANCELLED
            // and leaves no token stored.
            app.returnWithoutRedirect(tab);
            app.deliverResult(request, tab.get());
            JSONObject reply = app.awaitReply(callbackId);
            assertFalse(reply.getBoolean("success"));
            assertEquals("SPC_ERROR_CANCELLED", reply.getJSONObject("error").getString("message"));
            assertNull(AppHarness.storedToken());
        }
    }

    @Test
    public void withoutACustomTabBrowserTheInstallAlertShows() throws Exception {
        // With false, the intent the SDK asks to start is the install action rather than a login
        // tab.
        try (AppHarness app = new AppHarness(false)) {
            app.initSDK("boldor-app");
            app.post("Swisspass", "openLoginPage", new JSONObject());
            Intent request = app.awaitActivityForResult();
            assertEquals(CustomTabActivity.CHROME_INSTALL_ACTION, request.getAction());

            // Opening the tab from that intent shows a dialog whose message is the library's
            // install string resource.
            app.openCustomTab(request);
            assertEquals(RuntimeEnvironment.getApplication().getString(ch.sbb.spc.R.string.chrome_alert_message_install_swisspass),
                    org.robolectric.Shadows.shadowOf(AppHarness.dialog()).getMessage().toString());
        }
    }

    @Test
    public void anUnknownClientsDiscoveryFailureRejects() throws Exception {
        try (AppHarness app = new AppHarness()) {
            // Discovery fails for this client id, so getUserInfo rejects with the token store
            // message.
            app.initSDK("unknown-app");
            JSONObject reply = app.call("Swisspass", "getUserInfo", new JSONObject());
            assertFalse(reply.getBoolean("success"));
            assertEquals("cannot load discovery data from token store", reply.getJSONObject("error").getString("message"));
        }
    }
}
