package ch.tpg.boldor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import ch.sbb.spc.IAL;
import ch.sbb.spc.JWT;
import ch.sbb.spc.SwissPassLoginClient;
import ch.sbb.spc.SwissPassLoginUser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** requestToken, getUserInfo and the signed-in user, after a login at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    /**
     * Fails with the whole reply as its message when the call succeeded; otherwise returns the
     * error message, which is empty for errors whose code has no name.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** An id token with these claims; validate reads the claims only. */
    private static JWT idToken(String claims) {
        return JWT.newJWT("e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln");
    }

    @Test
    public void requestTokenResolvesWithTheStoredToken() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            // Keeps the access token that login returned; requestToken must hand back the same
            // string, so no refresh happens for a token that is still valid.
            String accessToken = app.login("alice", "alice-secret").getJSONObject("data").getString("accessToken");

            JSONObject reply = app.call("Swisspass", "requestToken", new JSONObject());
            assertTrue(reply.getBoolean("success"));
            assertEquals(accessToken, reply.getJSONObject("data").getString("accessToken"));
        }
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedFirst() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            // eva's access tokens live 10 s, inside the 30 s margin: expired at once
            String accessToken = app.login("eva", "eva-secret").getJSONObject("data").getString("accessToken");

            JSONObject reply = app.call("Swisspass", "requestToken", new JSONObject());
            assertTrue(reply.getBoolean("success"));
            String refreshed = reply.getJSONObject("data").getString("accessToken");
            assertNotEquals(accessToken, refreshed);
            assertTrue(refreshed.startsWith("1000005."));
            // The refreshed token was also written back to storage, not only returned to the
            // caller.
            assertEquals(refreshed, AppHarness.storedToken().getAccessToken());
        }
    }

    @Test
    public void aRevokedRefreshTokenRejectsAndDeletesTheToken() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("eva", "eva-secret");
            StandIns.revoke("boldor-app", AppHarness.storedToken().getRefreshToken());

            // invalid_grant is code 30003, which has no name
            assertEquals("", error(app.call("Swisspass", "requestToken", new JSONObject())));
            // The rejection also removes the stored token, so later calls behave as if logged out.
            assertNull(AppHarness.storedToken());
        }
    }

    @Test
    public void aTamperedStoredTokenFailsItsIntegrityCheckAndIsDeleted() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sid_prefs", Context.MODE_PRIVATE);
            // Reads with an empty default. With no token stored, split yields a single part and
            // parts[2] throws.
            String stored = prefs.getString("oidc_token", "");
            // iv:mac:cipherText; one changed byte of the cipher text
            String[] parts = stored.split(":");
            byte[] cipherText = Base64.getDecoder().decode(parts[2]);
            // Flips the lowest bit of the first cipher byte; the IV and MAC are written back
            // unchanged, so only the integrity check can notice the change.
            cipherText[0] ^= 1;
            prefs.edit().putString("oidc_token", parts[0] + ":" + parts[1] + ":" + Base64.getEncoder().encodeToString(cipherText)).commit();

            // Reading the tampered token gives null rather than a decrypted value.
            assertNull(AppHarness.storedToken());
            assertEquals("", error(app.call("Swisspass", "requestToken", new JSONObject())));
            // The failed check removed the entry itself, not only refused to use it.
            assertNull(prefs.getString("oidc_token", null));
        }
    }

    @Test
    public void withoutLoginTokenAndUserInfoReject() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            // Without a login the two calls fail differently: requestToken with an empty message,
            // getUserInfo with "no token".
            assertEquals("", error(app.call("Swisspass", "requestToken", new JSONObject())));
            assertEquals("no token", error(app.call("Swisspass", "getUserInfo", new JSONObject())));
        }
    }

    @Test
    public void getUserInfoResolvesWithTheUsersInfo() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");

            JSONObject reply = app.call("Swisspass", "getUserInfo", new JSONObject());
            assertTrue(reply.getBoolean("success"));
            // userInfoJson is a JSON string inside the reply, so it is parsed a second time.
            JSONObject info = new JSONObject(reply.getJSONObject("data").getString("userInfoJson"));
            assertEquals("Alice", info.getString("givenname"));
            assertEquals("Example", info.getString("sn"));
            assertEquals("1000001", info.getString("sub"));
            assertEquals("female", info.getString("gender"));
        }
    }

    @Test
    public void theSignedInUserComesFromTheIdToken() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("bob", "bob-secret");

            SwissPassLoginUser user = SwissPassLoginClient.getInstance().getUser();
            assertEquals("Bob", user.getFirstName());
            assertEquals("Sample", user.getLastName());
            assertEquals("bob@example.org", user.getLoginEmail());
            // Formatted with a fixed pattern and locale so the date compares as plain text.
            assertEquals("1985-11-30", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(user.getBirthDate()));
            assertEquals("1000002", user.getUserId());
            assertEquals(IAL.IAL1, user.getIal());
        }
    }

    @Test
    public void anIdTokenIsValidOnlyWhenItsAudienceNamesThisClient() {
        // These claims are shared and left open with a trailing comma for each case's aud. exp is
        // 600 s from now in epoch seconds, so only the audience differs between cases.
        String claims = "{\"iss\":\"https://login\",\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + ",";
        // A string audience must equal the client id. An array passes when it contains the client
        // id, and fails when it lacks it even though azp names the client.
        assertTrue(JWT.Companion.validate(idToken(claims + "\"aud\":\"boldor-app\"}"), "boldor-app", "https://login"));
        assertFalse(JWT.Companion.validate(idToken(claims + "\"aud\":\"boldor-app-beta\"}"), "boldor-app", "https://login"));
        assertTrue(JWT.Companion.validate(idToken(claims + "\"aud\":[\"boldor-app\",\"other-app\"],\"azp\":\"boldor-app\"}"),
                "boldor-app", "https://login"));
        assertFalse(JWT.Companion.validate(idToken(claims + "\"aud\":[\"other-app\",\"third-app\"],\"azp\":\"boldor-app\"}"),
                "boldor-app", "https://login"));
    }
}
