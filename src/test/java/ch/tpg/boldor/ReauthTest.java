/*
 * Tests requestAuthentication on the login client after a login. Each test sets Robolectric's
 * keyguard and fingerprint shadows to model the device, starts a request whose callback completes
 * a future, then drives the ScreenLockActivity the SDK asks for and hands its result back. The
 * reply codes checked are 0 on success, 20002 for a cancelled screen lock, 20006 for a fingerprint
 * error, 20005 when the device lacks the method and 30001 with no login. The code helper idles the
 * main looper while waiting, since callbacks posted there only run when it is idled.
 */
package ch.tpg.boldor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import ch.sbb.spc.R;
import ch.sbb.spc.ReauthenticationMethod;
import ch.sbb.spc.Response;
import ch.sbb.spc.ScreenLockActivity;
import ch.sbb.spc.SwissPassLoginClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** requestAuthentication with the device's screen lock or fingerprint, after a login. */
@RunWith(RobolectricTestRunner.class)
public class ReauthTest {
    /**
     * Passed to requestAuthentication; expected back as EXTRA_DESCRIPTION on the
     * confirm-credential intent.
     */
    private static final String INFO = "Confirm it is you to show your pass";

    /** The device: a secure lock screen or not, an enrolled fingerprint or not. */
    private static void device(boolean screenLock, boolean fingerprint) {
        // Both keyguard flags follow screenLock. The fingerprint feature is always declared, and
        // only the hardware and enrollment flags follow fingerprint, so false means a declared but
        // undetected sensor.
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(screenLock);
        shadowOf(keyguard).setIsDeviceSecure(screenLock);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor().setIsHardwareDetected(fingerprint);
        sensor().setHasEnrolledFingerprints(fingerprint);
    }

    /** The fingerprint sensor, as Robolectric plays it. */
    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    private static CompletableFuture<Response> requestAuthentication(ReauthenticationMethod method) {
        CompletableFuture<Response> result = new CompletableFuture<>();
        // The callback completes the future with the SDK's Response.
        SwissPassLoginClient.getInstance().requestAuthentication(method, INFO, result::complete);
        return result;
    }

    private static int code(AppHarness app, CompletableFuture<Response> result) throws Exception {
        // Polls up to 500 times, 20 ms apart, idling the main looper each round. get then waits at
        // most 1 s and throws a TimeoutException if the future never completed.
        for (int i = 0; i < 500 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get(1, TimeUnit.SECONDS).getErrorCode();
    }

    /**
     * The caller owns the returned harness and closes it in its try-with-resources.
     */
    private static AppHarness loggedIn() throws Exception {
        AppHarness app = new AppHarness();
        app.initSDK("boldor-app");
        app.login("alice", "alice-secret");
        return app;
    }

    @Test
    public void theScreenLockAnswersZeroWhenConfirmedAnd20002WhenCancelled() throws Exception {
        try (AppHarness app = loggedIn()) {
            device(true, false);
            // The same harness runs twice: once confirmed (code 0) and once cancelled (code
            // 20002).
            for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
                CompletableFuture<Response> result = requestAuthentication(ReauthenticationMethod.DEVICE_SCREENLOCK);
                Intent request = app.awaitActivityForResult();
                ActivityController<ScreenLockActivity> lock = Robolectric.buildActivity(ScreenLockActivity.class, request).setup();
                // ScreenLockActivity starts the system confirm-credential screen. Robolectric
                // records that start so that its result can be fed back.
                Intent confirm = shadowOf(lock.get()).getNextStartedActivityForResult().intent;
                assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
                assertEquals(INFO, confirm.getStringExtra(KeyguardManager.EXTRA_DESCRIPTION));

                // The system result goes to the lock activity first. Only then is the lock
                // activity's own result delivered to the requester.
                shadowOf(lock.get()).receiveResult(confirm, resultCode, null);
                app.deliverResult(request, lock.get());
                assertEquals(resultCode == Activity.RESULT_OK ? 0 : 20002, code(app, result));
            }
        }
    }

    @Test
    public void aRecognisedFingerprintAnswersZeroAfterShowingSuccess() throws Exception {
        try (AppHarness app = loggedIn()) {
            device(true, true);
            CompletableFuture<Response> result = requestAuthentication(ReauthenticationMethod.FINGERPRINT_ONLY);
            Intent request = app.awaitActivityForResult();
            ActivityController<ScreenLockActivity> lock = Robolectric.buildActivity(ScreenLockActivity.class, request).setup();
            // Idling lets the fingerprint fragment start listening before the sensor fires.
            shadowOf(Looper.getMainLooper()).idle();

            sensor().authenticationSucceeds();
            TextView status = lock.get().getSupportFragmentManager().findFragmentByTag("FingerprintFragment")
                    .requireView().findViewById(R.id.fingerprint_status);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fingerprint_success), status.getText().toString());
            // Advancing the clock by 1300 ms lets the delayed step after the success message run
            // before the result is delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));

            app.deliverResult(request, lock.get());
            assertEquals(0, code(app, result));
        }
    }

    @Test
    public void aFingerprintErrorAnswers20006() throws Exception {
        try (AppHarness app = loggedIn()) {
            device(true, true);
            CompletableFuture<Response> result = requestAuthentication(ReauthenticationMethod.FINGERPRINT_ONLY);
            Intent request = app.awaitActivityForResult();
            ActivityController<ScreenLockActivity> lock = Robolectric.buildActivity(ScreenLockActivity.class, request).setup();
            shadowOf(Looper.getMainLooper()).idle();

            // the sensor locks out after too many attempts
            Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
            pending.setAccessible(true);
            ((FingerprintManager.AuthenticationCallback) pending.get(sensor()))
                    .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
            // Advances 1600 ms so the delayed step after the error runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

            app.deliverResult(request, lock.get());
            assertEquals(20006, code(app, result));
        }
    }

    @Test
    public void aDeviceWithoutTheMethodAnswers20005() throws Exception {
        try (AppHarness app = loggedIn()) {
            // Three devices, each lacking the method asked for: no secure lock for the screen
            // lock, no fingerprint for fingerprint-only, and USE_FINGERPRINT denied, where even
            // the screen-lock request answers 20005. No activity is started, so code resolves
            // without any result being delivered.
            device(false, false);
            assertEquals(20005, code(app, requestAuthentication(ReauthenticationMethod.DEVICE_SCREENLOCK)));
            device(true, false);
            assertEquals(20005, code(app, requestAuthentication(ReauthenticationMethod.FINGERPRINT_ONLY)));
            device(true, true);
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
            assertEquals(20005, code(app, requestAuthentication(ReauthenticationMethod.DEVICE_SCREENLOCK)));
        }
    }

    @Test
    public void withoutLoginItAnswers30001() throws Exception {
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            // The device supports both methods, so 30001 can only come from the missing login.
            device(true, true);
            assertEquals(30001, code(app, requestAuthentication(ReauthenticationMethod.DEVICE_SCREENLOCK)));
        }
    }
}
