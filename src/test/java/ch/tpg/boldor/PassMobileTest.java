/*
 * Covers the mobile pass from activation to removal. After initSDK and a login through the
 * harness, activate runs the activation, and the outcome is read from the
 * isSwissPassMobileAvailable bridge call, the manager singleton, the sid_prefs preferences and
 * WorkManager job tags. Activation stores an encrypted security element and enqueues a daily job;
 * deactivation or another user's login wipes the pass. The account-status tests map each user to a
 * canActivate answer or a rejection message. The last tests move the stored fetch time back a day
 * to drive the update job, and clear a ViewModelStore to check that an observer is removed.
 */
package ch.tpg.boldor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ch.sbb.spc.CustomerDataSource;
import ch.sbb.spc.CustomerImageConverter;
import ch.sbb.spc.Response;
import ch.sbb.spc.SwissPassMobileClient;
import ch.sbb.spc.SwissPassMobileImage;
import ch.sbb.spc.SwissPassMobileManager;
import ch.sbb.spc.SwissPassMobileSecurityElement;
import ch.sbb.spc.SwissPassMobileTaskManager;
import ch.sbb.spc.SwissPassMobileUpdateNowJob;
import ch.sbb.spc.SwissPassMobileViewModel;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pass: availability, account status, activation, deactivation and updates. */
@RunWith(RobolectricTestRunner.class)
public class PassMobileTest {

    /**
     * Reads data.isAvailable from the plugin's reply.
     */
    private static boolean available(AppHarness app) throws Exception {
        return app.call("Swisspass", "isSwissPassMobileAvailable", new JSONObject()).getJSONObject("data").getBoolean("isAvailable");
    }

    /**
     * The preferences the SDK keeps the security element and its metadata in, read here under
     * their stored keys.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sid_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Blocks up to 10 s on WorkManager's future. Callers index entry 0, so they expect at least
     * one job under the tag.
     */
    private static List<WorkInfo> work(String tag) throws Exception {
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void activationStoresTheSecurityElementEncryptedAndMakesThePassAvailable() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            assertFalse(available(app));

            // true accepts the terms, so the activation goes ahead.
            JSONObject reply = app.activate(true);
            assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("isActivated"));
            assertTrue(available(app));
            SwissPassMobileSecurityElement element = SwissPassMobileManager.getInstance().getSecurityElement();
            assertEquals("Example", element.getCustomer().getLastname());
            String stored = prefs().getString("default_usersecurity_element", "");
            assertTrue(stored.length() > 0);
            // The stored text must not contain the customer's last name in clear text, which shows
            // that the element is encrypted before it is saved.
            assertFalse(stored.contains("Example"));
            // The daily job is enqueued and has not finished.
            assertFalse(work("swisspass_daily_job").get(0).getState().isFinished());
        }
    }

    @Test
    public void aUserWithoutPhotoActivates() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("hana", "hana-secret");
            assertTrue(app.activate(true).getJSONObject("data").getBoolean("isActivated"));
            assertTrue(available(app));
            // nor does empty photo data stop the card's data from loading
            new CustomerImageConverter().getCustomerImage(
                    new SwissPassMobileSecurityElement(null, null, 0, new SwissPassMobileImage("0", ""), null, null, 0L));
        }
    }

    @Test
    public void declinedTermsActivateNothing() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            // declining answers code 0, which the plugin reports as activated
            assertTrue(app.activate(false).getBoolean("success"));
            assertFalse(available(app));
        }
    }

    @Test
    public void canActivateAnswersFromTheAccountStatus() throws Exception {
        String[][] users = {{"alice", null}, {"dario", null}, {"carla", "ACCOUNT_BLOCKED"}, {"fiona", "TOO_MANY_ACTIVATION"}};
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            // The account statuses come back in three shapes. A possible activation gives status
            // ACTIVATION_POSSIBLE. A user without a card gets canActivate false with errorMessage
            // inside data. Blocked and too-many users reject, with the reason in error.message.
            JSONObject possible = app.call("Swisspass", "canActivateSwissPass", new JSONObject()).getJSONObject("data");
            assertTrue(possible.getBoolean("canActivate"));
            assertEquals("ACTIVATION_POSSIBLE", possible.getString("status"));

            app.login("dario", "dario-secret");
            JSONObject noCard = app.call("Swisspass", "canActivateSwissPass", new JSONObject()).getJSONObject("data");
            assertFalse(noCard.getBoolean("canActivate"));
            assertEquals("NO_SWISSPASSCARD", noCard.getString("errorMessage"));

            app.login("carla", "carla-secret");
            JSONObject blocked = app.call("Swisspass", "canActivateSwissPass", new JSONObject());
            assertEquals("ACCOUNT_BLOCKED", blocked.getJSONObject("error").getString("message"));

            app.login("fiona", "fiona-secret");
            JSONObject tooMany = app.call("Swisspass", "canActivateSwissPass", new JSONObject());
            assertEquals("TOO_MANY_ACTIVATION", tooMany.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void eachRefusedActivationRejects() throws Exception {
        String[] refused = {"carla", "dario", "fiona", "gina"};
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            // Each login replaces the previous one. Every refused user gets the same generic
            // "Activation failed" rejection and no pass.
            for (String user : refused) {
                app.login(user, user + "-secret");
                JSONObject reply = app.activate(true);
                assertFalse(user, reply.getBoolean("success"));
                assertEquals("Activation failed", reply.getJSONObject("error").getString("message"));
                assertFalse(available(app));
            }
        }
    }

    @Test
    public void deactivationDeletesAtTheBackendAndWipesTheDevice() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("bob", "bob-secret");
            app.activate(true);
            // The card id is read before deactivation so that the backend can be asked for it
            // afterwards.
            String virtualCardId = SwissPassMobileManager.getInstance().getVirtualCardId().getId();

            CompletableFuture<Response> result = new CompletableFuture<>();
            // The callback completes the future. The test waits up to 20 s, and error code 0 means
            // the deactivation succeeded.
            SwissPassMobileClient.getInstance().requestSwissPassMobileDeactivation(result::complete);
            assertEquals(0, result.get(20, TimeUnit.SECONDS).getErrorCode());

            assertFalse(available(app));
            assertNull(SwissPassMobileManager.getInstance().getSecurityElement());
            // Deactivation cancels the daily job as well.
            assertEquals(WorkInfo.State.CANCELLED, work("swisspass_daily_job").get(0).getState());
            Request securityElement = new Request.Builder()
                    .url("https://spm-novaproxy-dev.app.railway.example/passmobile/" + virtualCardId + "/securityelement?photoId=0")
                    .header("Authorization", "Bearer " + AppHarness.storedToken().getAccessToken())
                    .build();
            // A direct GET with the still-stored access token returns 404, so the element was
            // deleted at the backend and not only on the device.
            assertEquals(404, new OkHttpClient().newCall(securityElement).execute().code());
        }
    }

    @Test
    public void anotherUsersLoginWipesThePreviousActivation() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            app.activate(true);
            assertTrue(available(app));

            app.login("bob", "bob-secret");
            // Logging in a different user makes the earlier user's pass unavailable.
            assertFalse(available(app));
        }
    }

    @Test
    public void theUpdateJobFetchesAnExpiredDayOldSecurityElementAgain() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            // eva's security elements are expired when issued
            app.login("eva", "eva-secret");
            app.activate(true);
            SwissPassMobileManager manager = SwissPassMobileManager.getInstance();
            SwissPassMobileSecurityElement before = manager.getSecurityElement();
            // the validity is in UTC, whatever the device's zone
            TimeZone zone = TimeZone.getDefault();
            // Expiry must hold even with the zone at GMT-05:00, since validity is compared in UTC.
            // The old zone is restored in finally so that other tests keep it.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
            try {
                assertTrue(manager.isSecurityElementExpired(before));
            } finally {
                TimeZone.setDefault(zone);
            }

            // a day passes
            String metadata = prefs().getString("default_usersecurity_element_metadata", null);
            // The metadata JSON holds the fetch time in ms. Its text is replaced with a value 25 h
            // earlier (25 × 3600 × 1000 = 90,000,000 ms), and commit writes it synchronously so
            // that the next check already sees a day-old element.
            long fetched = new JSONObject(metadata).getLong("timestamp");
            prefs().edit().putString("default_usersecurity_element_metadata",
                    metadata.replace(String.valueOf(fetched), String.valueOf(fetched - 25L * 3600 * 1000))).commit();
            assertTrue(manager.isSecurityElementUpdateNeeded());

            // startIfExpired returns true here because it enqueues the update job for the expired
            // element.
            assertTrue(SwissPassMobileUpdateNowJob.INSTANCE.startIfExpired(RuntimeEnvironment.getApplication(),
                    SwissPassMobileTaskManager.INSTANCE.getSettings(), before, false));
            // Polls up to 500 times, 20 ms apart (about 10 s), and idles the main looper each
            // round so that main-thread callbacks posted by the worker can run.
            for (int i = 0; i < 500 && !work("swisspass_update_now_job").get(0).getState().isFinished(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(WorkInfo.State.SUCCEEDED, work("swisspass_update_now_job").get(0).getState());
            // The job stored a new element with a different token, so no update is needed any
            // more.
            assertNotEquals(before.getToken(), manager.getSecurityElement().getToken());
            assertFalse(manager.isSecurityElementUpdateNeeded());
        }
    }

    @Test
    public void aClearedViewModelStopsWaitingForTheManager() throws Exception {
        // The private constructor gives a fresh manager that is not the singleton, so only this
        // view model observes it.
        Constructor<SwissPassMobileManager> create = SwissPassMobileManager.class.getDeclaredConstructor();
        create.setAccessible(true);
        SwissPassMobileManager waiting = create.newInstance();
        ViewModelStore store = new ViewModelStore();
        new ViewModelProvider(store, new ViewModelProvider.Factory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(Class<T> type) {
                // The factory builds the view model around that manager through a
                // CustomerDataSource.
                return (T) new SwissPassMobileViewModel(new MutableLiveData<>(), new CustomerDataSource(waiting, new CustomerImageConverter()));
            }
        }).get(SwissPassMobileViewModel.class);
        // Idling runs the main-thread work that registers the observer on isInitialized.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waiting.isInitialized().hasObservers());

        // Clearing the store clears the view model, and its observer must be gone afterwards.
        store.clear();
        assertFalse(waiting.isInitialized().hasObservers());
    }
}
