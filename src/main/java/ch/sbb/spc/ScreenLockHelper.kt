package ch.sbb.spc

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

/**
 * Stateless helpers for device-credential and fingerprint checks.
 */
object ScreenLockHelper {

    /**
     * Compared against Build.VERSION.SDK_INT by isScreenLockRequestSupported.
     */
    const val ANDROID_API_LEVEL_21 = 21

    /**
     * This function returns whther a screenlock shall be requested or not. If the device has
     * not the support for a screenlock the internal fingerprint screenlock screen will be used.
     *
     * @return `true` if a screenlock is required
     */
    @JvmStatic
    val isScreenLockRequestSupported: Boolean
        get() = Build.VERSION.SDK_INT >= ANDROID_API_LEVEL_21

    /**
     * This function checks if the device is protected with a screen lock.
     *
     * @param context of the activity
     * @return`false` if no screen lock is in use. `true` otherwise
     */
    @JvmStatic
    fun isScreenLockSet(context: Context): Boolean {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // True when a PIN, pattern or password protects the device, or a SIM is locked.
        return keyguardManager.isKeyguardSecure
    }

    /**
     * This function displays the screen lock for the given activity.
     *
     * @param activity GUI
     * @param screenLockIntentRequest Request code for the started screen lock activity
     * @param screenLockInfoText Information text to display
     * @return `true` if the screen lock activity has been successfully started
     */
    @JvmStatic
    fun showLockScreen(activity: Activity, screenLockIntentRequest: Int, screenLockInfoText: String?): Boolean {
        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // The platform returns null when no secure lock screen is set. That case maps to false
        // below.
        val intent = keyguardManager.createConfirmDeviceCredentialIntent(
                activity.getString(R.string.screen_lock_title), screenLockInfoText)
        if (intent != null) {
            // The result comes back to the activity's onActivityResult under the given request
            // code.
            activity.startActivityForResult(intent, screenLockIntentRequest)
            return true
        }
        return false
    }

    /**
     * This function checks if the fingerprint permission is set.
     *
     * @param context of the activity
     * @return `true` if the permission is set. `false` otherwise.
     */
    @JvmStatic
    fun hasFingerprintPermisson(context: Context?): Boolean {
        // A null context throws here instead of returning false.
        return ContextCompat.checkSelfPermission(context!!, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * This function checks if the hardware is able to detect fingerprints. In addition it checks if
     * at least one fingerprint is enrolled on the device.
     *
     * @param context
     * @return `true` if at least one fingerprint is enrolled. `false` otherwise.
     */
    @JvmStatic
    fun isFingerprintSet(context: Context?): Boolean {
        val fingerprintManagerCompat = FingerprintManagerCompat.from(context!!)
        // Both checks must pass, so hardware with no enrolled fingerprint gives false.
        return fingerprintManagerCompat.isHardwareDetected && fingerprintManagerCompat.hasEnrolledFingerprints()
    }

}
