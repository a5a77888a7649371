/*
 * Robolectric tests that drive the plugin's register call, its account-page calls and one info
 * page through AppHarness. Each test posts a bridge call and waits for the custom tab the app
 * starts for a result. It then checks the URL that tab hands to the browser and lets Browser load
 * it and follow links. The resulting deep link is routed back, the tab's result is delivered to
 * MainActivity, and the bridge reply is read. Account pages arrive nested inside a logout URL
 * whose Location is a check-login URL, and nestedPage unwraps them.
 */
package ch.tpg.boldor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ch.sbb.spc.CustomTabActivity;
import ch.sbb.spc.Page;
import ch.sbb.spc.Response;
import ch.sbb.spc.SwissPassLoginClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** register, the account pages and the info pages, in custom tabs on the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

    /**
     * The options each page call sends; the failure alert shows this title and message.
     */
    private static JSONObject alertTexts() throws Exception {
        return new JSONObject().put("errorAlertTitle", "Sorry").put("errorAlertMessage", "The page could not open.");
    }

    /** The page inside logout?Location=check-login?sso_ticket=..&Location=page, as the app nests it. */
    private static Uri nestedPage(String tabUrl) {
        Uri logout = Uri.parse(tabUrl);
        assertEquals("www-test.travelcard.example", logout.getHost());
        assertEquals("/v3/oevlogin/logout", logout.getPath());
        // getQueryParameter returns the decoded value, which is itself a URL with its own Location
        // parameter.
        Uri checkLogin = Uri.parse(logout.getQueryParameter("Location"));
        assertEquals("/v3/oevlogin/check-login", checkLogin.getPath());
        // A non-empty ticket shows that the app attached the signed-in session to the page link.
        assertTrue(checkLogin.getQueryParameter("sso_ticket").length() > 0);
        return Uri.parse(checkLogin.getQueryParameter("Location"));
    }

    @Test
    public void registerResolvesAfterTheRegisterRedirect() throws Exception {
        // try-with-resources pauses, stops and destroys MainActivity even when an assertion fails.
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            String callbackId = app.post("Swisspass", "register", new JSONObject());
            Intent request = app.awaitActivityForResult();
            ActivityController<CustomTabActivity> tab = app.openCustomTab(request);
            Uri logout = Uri.parse(AppHarness.tabUrl(tab));
            assertEquals("/v3/oevlogin/logout", logout.getPath());
            // With no one signed in, logout leads straight to the register page rather than
            // through check-login.
            Uri register = Uri.parse(logout.getQueryParameter("Location"));
            assertEquals("/register", register.getPath());
            assertEquals("tpg", register.getQueryParameter("provider"));

            // null means the browser stopped on a page, here the registration form, rather than on
            // a deep link.
            assertNull(app.browser.load(logout.toString()));
            String deepLink = app.browser.submit("email", "new@example.org");
            assertEquals("ch.tpg.boldor://register/" + register.getQueryParameter("param"), deepLink);
            app.followDeepLink(tab, deepLink);
            // The result is delivered only after the deep link reached the tab, so the tab has
            // already set its result.
            app.deliverResult(request, tab.get());
            assertTrue(app.awaitReply(callbackId).getBoolean("success"));
        }
    }

    @Test
    public void registerRejectsWhenCancelledOrLoggedIn() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            String callbackId = app.post("Swisspass", "register", new JSONObject());
            Intent request = app.awaitActivityForResult();
            ActivityController<CustomTabActivity> tab = app.openCustomTab(request);
            // Coming back without a redirect counts as a cancel for register, unlike the account
            // page in closingThePageTabResolves.
            app.returnWithoutRedirect(tab);
            app.deliverResult(request, tab.get());
            JSONObject cancelled = app.awaitReply(callbackId);
            assertFalse(cancelled.getBoolean("success"));
            assertEquals("user cancelled the request", cancelled.getJSONObject("error").getString("message"));

            // The second half needs a signed-in user; call posts the message and waits for its
            // reply.
            app.login("alice", "alice-secret");
            JSONObject loggedIn = app.call("Swisspass", "register", new JSONObject());
            assertFalse(loggedIn.getBoolean("success"));
            assertEquals("Request cannot be processed while user is logged in", loggedIn.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void accountPagesOpenNestedAndResolveOnTheirCloseRedirects() throws Exception {
        // Each row holds the plugin method, the expected page path, and the link text, which is
        // also the close outcome; account management is checked with two outcomes.
        String[][] pages = {
            {"openAccountManagementPage", "/profile", "accountDeleted"},
            {"openLoginDataManagementPage", "/profile/login-data", "loginChanged"},
            {"openAccountManagementPage", "/profile", "profileChanged"},
            {"openCardLinkManagementPage", "/profile/link-card", "cardLinked"},
        };
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            // One login serves every row, and each reply is awaited before the next post, so the
            // next started activity belongs to this row.
            for (String[] page : pages) {
                String callbackId = app.post("Swisspass", page[0], alertTexts());
                Intent request = app.awaitActivityForResult();
                ActivityController<CustomTabActivity> tab = app.openCustomTab(request);
                String tabUrl = AppHarness.tabUrl(tab);
                assertEquals(page[1], nestedPage(tabUrl).getPath());

                assertNull(app.browser.load(tabUrl));
                // The '?' pins the exact path, so "/profile" does not match "/profile/login-data".
                assertTrue(app.browser.url.contains(page[1] + "?"));
                String close = app.browser.click(page[2]);
                assertEquals("ch.tpg.boldor://close?success=" + page[2], close);
                app.followDeepLink(tab, close);
                app.deliverResult(request, tab.get());
                // The outcome is the assertion message, so a failure names its row.
                assertTrue(page[2], app.awaitReply(callbackId).getBoolean("success"));
            }
        }
    }

    @Test
    public void closingThePageTabResolves() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            String callbackId = app.post("Swisspass", "openAccountManagementPage", alertTexts());
            Intent request = app.awaitActivityForResult();
            ActivityController<CustomTabActivity> tab = app.openCustomTab(request);
            app.returnWithoutRedirect(tab);
            app.deliverResult(request, tab.get());
            // Closing an account page without a redirect still resolves with success.
            assertTrue(app.awaitReply(callbackId).getBoolean("success"));
        }
    }

    @Test
    public void aPageThatFailsShowsTheAlertAndRejectsAfterOk() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            // No login has happened in this test, so the page has no token and the alert appears
            // before any reply.
            String callbackId = app.post("Swisspass", "openCardLinkManagementPage", alertTexts());
            AlertDialog alert = AppHarness.dialog();
            assertEquals("Sorry", shadowOf(alert).getTitle().toString());
            assertEquals("The page could not open.", shadowOf(alert).getMessage().toString());
            // A null reply after 200 ms shows the call stays pending while the alert is on screen.
            assertNull(app.awaitReply(callbackId, 200));

            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            JSONObject reply = app.awaitReply(callbackId);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Error occured: no token", reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void infoPagesOpenThroughTheLibraryLikeTheAccountPages() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            CompletableFuture<Response> result = new CompletableFuture<>();
            // Opened through the library client directly rather than the bridge, and its callback
            // completes the future.
            SwissPassLoginClient.getInstance().openSwissPass(Page.INFO_ABOS, result::complete);

            Intent request = app.awaitActivityForResult();
            ActivityController<CustomTabActivity> tab = app.openCustomTab(request);
            String tabUrl = AppHarness.tabUrl(tab);
            assertEquals("/info/abos", nestedPage(tabUrl).getPath());
            assertNull(app.browser.load(tabUrl));
            assertTrue(app.browser.page.contains("Information page"));

            // The info page has no close link, so the user just returns from the tab.
            app.returnWithoutRedirect(tab);
            app.deliverResult(request, tab.get());
            // The response is expected to carry error code 0.
            assertEquals(0, result.get(20, TimeUnit.SECONDS).getErrorCode());
        }
    }
}
