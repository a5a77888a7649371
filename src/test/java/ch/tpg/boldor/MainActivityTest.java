/*
 * Checks that the app's activity starts a Capacitor bridge with the OpenMarket, Swisspass and
 * FirebaseAnalytics plugins and attaches itself to the SwisspassService singleton. It also checks
 * that OpenMarket opens the app's store page.
 */
package ch.tpg.boldor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.tpg.swisspass.SwisspassService;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBringsUpTheBridgeWithItsPluginsAndAttachesTheActivity() throws Exception {
        try (AppHarness app = new AppHarness()) {
            Bridge bridge = app.activity.getBridge();
            assertNotNull(bridge.getPlugin("OpenMarket"));
            assertNotNull(bridge.getPlugin("Swisspass"));
            assertNotNull(bridge.getPlugin("FirebaseAnalytics"));

            // The service keeps the activity in a private field, so reflection reads it to confirm
            // that it holds this very activity instance.
            Field attached = SwisspassService.class.getDeclaredField("activity");
            attached.setAccessible(true);
            assertSame(app.activity, attached.get(SwisspassService.getInstance()));
        }
    }

    @Test
    public void openMarketOpensTheAppsStorePage() throws Exception {
        try (AppHarness app = new AppHarness()) {
            JSONObject reply = app.call("OpenMarket", "open", new JSONObject());

            assertTrue(reply.getBoolean("success"));
            // Robolectric records the started intent instead of launching it. The intent must be
            // ACTION_VIEW on a market URI for the app's package id.
            Intent started = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("market://details?id=ch.tpg.boldor", started.getDataString());
        }
    }
}
