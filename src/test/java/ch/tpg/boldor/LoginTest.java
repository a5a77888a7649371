package ch.tpg.boldor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void openLoginPageResolvesWithTheSignedInUsersToken() throws Exception {
        try (AppHarness app = new AppHarness()) {
            assertTrue(app.initSDK("boldor-app").getBoolean("success"));
            JSONObject reply = app.login("alice", "alice-secret");

            assertTrue(reply.toString(), reply.getBoolean("success"));
            JSONObject token = reply.getJSONObject("data");
            assertEquals(0, token.getInt("errorCode"));
            assertTrue(token.getString("accessToken").startsWith("1000001."));
        }
    }
}
