/*
 * Checks the pass screen end to end under Robolectric. An activated user opens the screen through
 * the bridge, and the test reads the card's texts and images, decodes its QR codes with ZXing and
 * checks the reply sent when the screen is left. Other tests rebuild the QR payload byte by byte,
 * cover a missing and an expired security element, and host the library's fragments and views
 * directly. Each test owns an AppHarness in try-with-resources. Once the choreographer is paused,
 * every wait goes through frames, so device time moves only when a test lets it.
 */
package ch.tpg.boldor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import ch.sbb.spc.R;
import ch.sbb.spc.SwissPassMobileBackFragment;
import ch.sbb.spc.SwissPassMobileCardFragment;
import ch.sbb.spc.SwissPassMobileCardView;
import ch.sbb.spc.SwissPassMobileFragment;
import ch.sbb.spc.SwissPassMobileFrontFragment;
import ch.sbb.spc.SwissPassMobileManager;
import ch.sbb.spc.SwissPassMobileSecurityElement;
import ch.sbb.spc.SwissPassMobileStore;
import ch.sbb.spc.SwissPassMobileView;
import ch.sbb.spc.SwissPassMobileViewModel;
import ch.tpg.swisspass.SwissPassMobileActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The pass on screen: SwissPassMobileActivity through the bridge, and the library's views. */
@RunWith(RobolectricTestRunner.class)
public class ShowPassTest {

    /**
     * Casts without a check, so the id must name a TextView in the given tree; an id that is
     * absent fails with a NullPointerException rather than an assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Asserts visibility first, so a hidden image fails here. Returns null when the drawable is
     * absent or is not a BitmapDrawable, which lets callers simply assertNotNull the result.
     */
    private static Bitmap image(View root, int id) {
        ImageView view = root.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** Lets 50 ms of the device's time pass: display frames and what is posted run. */
    private static void frames() {
        // Relies on the paused looper mode, where idleFor moves the main looper's clock forward
        // and runs every task that falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the card shows the customer's last name. */
    private static void awaitShown(View root, int lastname) throws Exception {
        // Gives up after 100 rounds, which is 5 s of device time, without failing itself; a card
        // that never fills is then caught by the next assertion, which sees an empty name.
        for (int i = 0; i < 100 && text(root, lastname).isEmpty(); i++) {
            frames();
        }
    }

    /** The text a QR code image holds, read as a scanner reads it (with a quiet zone added). */
    private static String scan(Bitmap bitmap) throws Exception {
        // Puts a 20-pixel white border on each side, so a 200 by 200 code becomes a 240 by 240
        // buffer and the reader finds the code even when the image is cropped tight to it.
        int margin = 20;
        int width = bitmap.getWidth() + 2 * margin;
        int height = bitmap.getHeight() + 2 * margin;
        int[] pixels = new int[width * height];
        // Fills the whole buffer with opaque white in ARGB; the loop below then overwrites only
        // the inner rectangle, leaving the border white.
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Computes a row-major index shifted by the margin on both axes: bitmap pixel (0,
                // 0) lands at index 20 * width + 20.
                pixels[(y + margin) * width + x + margin] = bitmap.getPixel(x, y);
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        // TRY_HARDER makes the reader search longer, which helps with small rendered codes. When
        // no code is found, decode throws NotFoundException, which fails the test.
        return new QRCodeReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    /**
     * Runs the steps in the order the harness needs: SDK set-up for the client id, then login,
     * then activation. The password is built from the user name as user + "-secret".
     */
    private static AppHarness activated(String user) throws Exception {
        AppHarness app = new AppHarness();
        app.initSDK("boldor-app");
        app.login(user, user + "-secret");
        app.activate(true);
        // From here display frames run only as the test lets time pass: the pass's logo animates
        // without end, and Robolectric would otherwise advance the clock frame by frame while the
        // looper idles.
        ShadowChoreographer.setPaused(true);
        return app;
    }

    @Test
    public void openSwissPassMobileShowsTheUsersCardAndBackResolves() throws Exception {
        try (AppHarness app = activated("alice")) {
            // Posting returns the callback id at once; the plugin's request for an activity result
            // is captured by the harness instead of being started.
            String callbackId = app.post("Swisspass", "openSwissPassMobile", new JSONObject());
            Intent request = app.awaitActivityForResult();
            // Builds the pass activity from the captured intent, so it receives the extras the
            // plugin set; setup drives create, start and resume.
            ActivityController<SwissPassMobileActivity> pass = Robolectric.buildActivity(SwissPassMobileActivity.class, request).setup();
            View card = pass.get().findViewById(android.R.id.content);
            awaitShown(card, R.id.lastname);

            assertEquals("Example", text(card, R.id.lastname));
            assertEquals("Alice", text(card, R.id.firstname));
            assertEquals("1990-04-12 female", text(card, R.id.birthdayGender));
            assertNotNull(((ImageView) card.findViewById(R.id.card_customer_image)).getDrawable());
            assertNotNull(image(card, R.id.card_qrcode));
            assertEquals("123456789", text(card, R.id.customerNumber));
            assertEquals("S12-345-678", text(card, R.id.sNumber));
            assertNotNull(image(card, R.id.barcode_image));
            // Decodes the second QR code rather than only checking it exists: it must carry the
            // link holding the card's S number without dashes.
            assertEquals("http://1sp.ch?S=S12345678", scan(image(card, R.id.qrcode_image)));
            // Expects two indicator dots in the layout, one per page of the card.
            assertEquals(2, ((LinearLayout) card.findViewById(R.id.llDots)).getChildCount());

            // Back only finishes the activity. The controller calls below complete its lifecycle
            // before deliverResult hands the finished activity's result to the plugin, which
            // resolves the call awaited after that.
            pass.get().onBackPressed();
            // the finished screen goes away, and the display runs frames again for the app
            pass.pause().stop().destroy();
            ShadowChoreographer.setPaused(false);
            app.deliverResult(request, pass.get());
            JSONObject reply = app.awaitReply(callbackId);
            // Leaving with back, and not with the subscription button, must report false.
            assertFalse(reply.getJSONObject("data").getBoolean("closedFromSubscriptionButton"));
        }
    }

    @Test
    public void theQrCodeCarriesCardIdTimestampTokenAndTheCarriersHmac() throws Exception {
        try (AppHarness app = activated("alice")) {
            SwissPassMobileManager manager = SwissPassMobileManager.getInstance();
            SwissPassMobileSecurityElement element = manager.getSecurityElement();
            String virtualCardId = manager.getVirtualCardId().getId();
            // Read before the code is made, so the embedded timestamp must fall between this value
            // and the time read after decoding.
            long before = System.currentTimeMillis();
            // The QR text is Base64. The decoded bytes are checked below in order: a leading 1,
            // the card id, the timestamp, the token and the MAC.
            byte[] payload = Base64.getDecoder().decode(scan(manager.getQRCode(element, manager.getVirtualCardId())));

            byte[] id = virtualCardId.getBytes(StandardCharsets.UTF_8);
            byte[] token = Base64.getDecoder().decode(element.getToken());
            // This is the length of the signed part; the 20 bytes after it are the HMAC-SHA1. For
            // a 10-byte id and a 32-byte token, 1 + 10 + 8 + 32 = 51 bytes are signed and 71 bytes
            // make up the whole payload.
            int signed = 1 + id.length + 8 + token.length;
            assertEquals(signed + 20, payload.length);
            assertEquals(1, payload[0]);
            assertArrayEquals(id, Arrays.copyOfRange(payload, 1, 1 + id.length));
            // Reads eight bytes in big-endian order, ByteBuffer's default, as epoch milliseconds.
            long timestamp = ByteBuffer.wrap(payload, 1 + id.length, 8).getLong();
            assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
            assertArrayEquals(token, Arrays.copyOfRange(payload, 1 + id.length + 8, signed));

            // The manager's store field is private, so reflection reaches the carrier id that keys
            // the MAC. Renaming that field breaks this test only at run time.
            Field store = SwissPassMobileManager.class.getDeclaredField("store");
            store.setAccessible(true);
            String carrierId = ((SwissPassMobileStore) store.get(manager)).loadCarrierId().getId();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(carrierId.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The MAC covers every byte before it, the leading 1 included.
            assertArrayEquals(mac.doFinal(Arrays.copyOf(payload, signed)), Arrays.copyOfRange(payload, signed, payload.length));
        }
    }

    @Test
    public void aMissingElementShowsInvalidAndAnExpiredOneStartsTheUpdate() throws Exception {
        // Takes the expected messages from the app's resources, so the test follows the current
        // locale's strings.
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.error_spm_update_invalid);
        String noConnection = RuntimeEnvironment.getApplication().getString(R.string.error_spm_update_no_connection);
        // The user is logged in but never activated; the card is then expected to show the invalid
        // message in place of a code.
        try (AppHarness app = new AppHarness()) {
            app.initSDK("boldor-app");
            app.login("alice", "alice-secret");
            ShadowChoreographer.setPaused(true);
            // Built without an intent because no bridge call is involved here.
            ActivityController<SwissPassMobileActivity> pass = Robolectric.buildActivity(SwissPassMobileActivity.class).setup();
            View card = pass.get().findViewById(android.R.id.content);
            // Runs 20 frames, which is 1 s of device time. No name ever appears to wait for, so
            // the wait has a fixed length.
            for (int i = 0; i < 20; i++) {
                frames();
            }
            assertEquals(invalid, text(card, R.id.card_qrcode_error));
        }
        // eva's security elements are expired when issued
        try (AppHarness app = activated("eva")) {
            ActivityController<SwissPassMobileActivity> pass = Robolectric.buildActivity(SwissPassMobileActivity.class).setup();
            View card = pass.get().findViewById(android.R.id.content);
            awaitShown(card, R.id.lastname);
            assertEquals(noConnection, text(card, R.id.card_qrcode_error));
            // get() blocks on the future. A non-empty list means work with that tag was enqueued,
            // whatever state it is in now.
            assertFalse(androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag("swisspass_update_now_job").get().isEmpty());
        }
    }

    @Test
    public void theLibrarysViewsAndFragmentsShowTheSameCard() throws Exception {
        try (AppHarness app = activated("bob")) {
            // Each fragment gets its own fresh host activity in the loop, since a fragment
            // instance is added only once.
            Fragment[] fragments = {new SwissPassMobileFragment(), new SwissPassMobileCardFragment(),
                new SwissPassMobileFrontFragment(), new SwissPassMobileBackFragment()};
            for (Fragment fragment : fragments) {
                ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
                host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
                View root = fragment.requireView();
                awaitShown(root, R.id.lastname);
                // The fragment's simple class name is the assertion message, so a failure names
                // which fragment broke.
                assertEquals(fragment.getClass().getSimpleName(), "Sample", text(root, R.id.lastname));
                host.pause().stop().destroy();
            }

            // a fragment's view that goes while its host stays no longer observes the card's data
            ActivityController<FragmentActivity> stays = Robolectric.buildActivity(FragmentActivity.class).setup();
            Fragment back = new SwissPassMobileBackFragment();
            stays.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, back).commitNow();
            awaitShown(back.requireView(), R.id.lastname);
            stays.get().getSupportFragmentManager().beginTransaction().remove(back).commitNow();
            // Asked from the activity, the provider returns the activity-scoped instance. The
            // check relies on the removed fragment having observed that same instance.
            assertFalse(new ViewModelProvider(stays.get()).get(SwissPassMobileViewModel.class).getCustomerData().hasObservers());

            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            // Sets the card view alone, without a fragment, as the whole content.
            SwissPassMobileCardView view = new SwissPassMobileCardView(host.get());
            host.get().setContentView(view);
            awaitShown(view, R.id.lastname);
            assertEquals("Sample", text(view, R.id.lastname));
            assertEquals("S87-654-321", text(view, R.id.sNumber));
            // in a wrap_content width the pager takes the width it is offered
            View pager = view.findViewById(R.id.swisspassmobile_viewPager);
            // Measures at most 300 wide with an unspecified height; a pager that sized itself to
            // its content could come out narrower, which the assertion rules out.
            pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            assertEquals(300, pager.getMeasuredWidth());

            // a card that is taken away no longer keeps the screen on when its host resumes
            host.get().setContentView(new View(host.get()));
            // Pausing and resuming runs the resume path again with no card attached, and the
            // keep-screen-on bit must then be clear in the window's attributes.
            host.pause().resume();
            assertEquals(0, host.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Test
    public void theBackPagesInfoBoxIsAcceptedOnce() throws Exception {
        try (AppHarness app = activated("alice")) {
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            // A new SwissPassMobileView is expected to show its info box on first use.
            host.get().setContentView(new SwissPassMobileView(host.get()));
            View info = host.get().findViewById(R.id.info_fragment_container);
            assertEquals(View.VISIBLE, info.getVisibility());
            // Clicking OK hides the box, and the acceptance outlives this view: a fresh view in a
            // second activity starts with the box gone.
            host.get().findViewById(R.id.info_ok).performClick();
            assertEquals(View.GONE, info.getVisibility());

            ActivityController<FragmentActivity> again = Robolectric.buildActivity(FragmentActivity.class).setup();
            again.get().setContentView(new SwissPassMobileView(again.get()));
            assertEquals(View.GONE, again.get().findViewById(R.id.info_fragment_container).getVisibility());
        }
    }
}
