/*
 * Reads facts about the device and the app from Build, ApplicationInfo and the package manager. It
 * also keeps one boolean, whether default-browser sign-in was accepted, in a private preferences
 * file.
 */
package ch.sbb.spc

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

/**
 * Facts about the device and the app, and the stored choice to sign in with the default browser.
 */
object DeviceTools {
    private const val DEVICE_TOOLS_PREFS = "swiss-pass-device-tools-prefs"
    private const val DEFAULT_BROWSER_USAGE_ACCEPTED = "default_browser_usage_accepted"

    interface AlertListener {
        fun onAlertResult(action: String, accepted: Boolean)
    }

    /**
     * Recomputed on each read, and true as soon as any one of these build-string checks matches.
     */
    val isRunningInEmulator: Boolean
        get() = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.contains("sdk")

    /**
     * Tests only the FLAG_DEBUGGABLE bit of the installed app's flags.
     */
    fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    @Suppress("DEPRECATION")
    fun getApplicationVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getApplicationName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * Reads false until setDefaultBrowserUsageAccepted has stored a value.
     */
    fun isDefaultBrowserUsageAccepted(context: Context): Boolean =
        prefs(context).getBoolean(DEFAULT_BROWSER_USAGE_ACCEPTED, false)

    fun setDefaultBrowserUsageAccepted(context: Context, accepted: Boolean) {
        // apply() writes to disk in the background, but a read right after it in the same process
        // already sees the new value.
        prefs(context).edit().putBoolean(DEFAULT_BROWSER_USAGE_ACCEPTED, accepted).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(DEVICE_TOOLS_PREFS, Context.MODE_PRIVATE)
}
