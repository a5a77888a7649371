/*
 * Tests the logout flow. logout shows a confirmation dialog whose description, confirm and cancel
 * texts come from TEXTS, and the button clicked decides whether the login is cleared. forceLogout
 * clears the login with no dialog. Each test logs in through the harness first, and the tests that
 * log out read the refresh token beforehand so revocation can be checked afterwards.
 */
package ch.tpg.boldor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** logout with its confirmation dialog, and forceLogout. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Request body shared by the logout calls. It is built in a static block because
     * JSONObject.put declares a checked JSONException, which is rethrown as IllegalStateException.
     */
    private static final JSONObject TEXTS;

    static {
        try {
            TEXTS = new JSONObject().put("description", "Really sign out?").put("confirm", "Sign out").put("cancel", "Stay");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The login stand-in no longer refreshes this token (revocation runs in the background). */
    private static boolean revoked(String refreshToken) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s in all), because revocation finishes in
        // the background. Returns false if the token still refreshes after that.
        for (int i = 0; i < 100; i++) {
            if (!StandIns.refreshes("boldor-app", refreshToken)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void confirmedLogoutRevokesAndClearsTheLogin() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            String refreshToken = AppHarness.storedToken().getRefreshToken();

            String callbackId = app.post("Swisspass", "logout", TEXTS);
            AlertDialog dialog = AppHarness.dialog();
            assertEquals("Really sign out?", shadowOf(dialog).getMessage().toString());
            assertEquals("Sign out", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // Confirming resolves with data.success true, clears the stored token and revokes the
            // refresh token.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            JSONObject reply = app.awaitReply(callbackId);
            assertTrue(reply.getJSONObject("data").getBoolean("success"));
            assertNull(AppHarness.storedToken());
            assertTrue(revoked(refreshToken));
        }
    }

    @Test
    public void cancelledLogoutKeepsTheLogin() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");

            String callbackId = app.post("Swisspass", "logout", TEXTS);
            // Cancelling still resolves the call itself with success. Only data.success is false,
            // and the kept token still serves requestToken.
            AppHarness.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

            JSONObject reply = app.awaitReply(callbackId);
            assertTrue(reply.getBoolean("success"));
            assertFalse(reply.getJSONObject("data").getBoolean("success"));
            assertNotNull(AppHarness.storedToken());
            assertTrue(app.call("Swisspass", "requestToken", new JSONObject()).getBoolean("success"));
        }
    }

    @Test
    public void forceLogoutClearsTheLoginWithoutADialog() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("bob", "bob-secret");
            String refreshToken = AppHarness.storedToken().getRefreshToken();

            // forceLogout answers directly, so call is used instead of post with a dialog step.
            assertTrue(app.call("Swisspass", "forceLogout", new JSONObject()).getBoolean("success"));
            assertNull(AppHarness.storedToken());
            assertTrue(revoked(refreshToken));
        }
    }
}
