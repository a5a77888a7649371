/*
 * Chooses which installed browser package should host Custom Tabs and reports the state of the
 * browsers it treats specially. getAllActionViewHandlers lists every app that can open an http
 * link. blacklistFiltering then drops Chrome, Samsung Internet, Edge and Tor packages unless
 * getBlacklistedBrowsersInfo has rated them INSTALLED, and CustomTabsClient.getPackageName picks
 * from what remains. getBlacklistedBrowsersInfo rates those browsers by whether they expose the
 * Custom Tabs service, by the major number in versionName and, for Samsung, by versionCode. It
 * then marks Chrome and Samsung handlers seen only in the disabled-inclusive query as DISABLED.
 * Every call queries the PackageManager again, and nothing is cached between calls.
 */
package ch.sbb.spc

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.Browser
import androidx.browser.customtabs.CustomTabsClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.regex.Pattern

/**
 * Helper to pick a browser package for
 * Custom Tabs, skipping Chrome, Samsung Internet, Edge and Tor
 * installations that are disabled, too old or otherwise unsupported.
 */
object CustomTabBrowserHelper {

    @JvmStatic
    fun getCustomTabPackageName(context: Context): String? {
        // Passing true for ignoreDefault stops the library from moving the system default browser
        // to the front, so the order from getAllActionViewHandlers, with the default handler
        // first, decides which supporting package wins. The result is null when no package in the
        // filtered list offers a Custom Tabs service.
        return CustomTabsClient.getPackageName(context,
            blacklistFiltering(context, getAllActionViewHandlers(context)), true)
    }

    /**
     * Packages outside the four browser families are kept as they are, and a matching one is kept
     * only if getBlacklistedBrowsersInfo has an INSTALLED entry with exactly the same name. Since
     * that method only ever rates Edge and Tor as OLD, they are always dropped here. Input order
     * is kept, and a package is added once per matching INSTALLED entry.
     */
    fun blacklistFiltering(context: Context, packages: List<String>): List<String> {
        val validBrowsersPackages: MutableList<String> = ArrayList()
        val browserInfoList = getBlacklistedBrowsersInfo(context)

        for (packageName in packages) {
            if (!isPackageNameChrome(packageName) &&
                !isPackageNameSamsung(packageName) &&
                !isPackageNameEdge(packageName) &&
                !isPackageNameTor(packageName)) {
                validBrowsersPackages.add(packageName)
                continue
            }
            // Example: for com.android.chrome with versionName 47.x the only entry is OLD, so
            // nothing is added; with 120.x it is INSTALLED and kept.
            for (browserInfo in browserInfoList) {
                val browserStatus = browserInfo.browserStatus
                if (browserInfo.packageName == packageName && browserStatus == BrowserStatus.INSTALLED) {
                    validBrowsersPackages.add(packageName)
                }
            }

        }

        return validBrowsersPackages
    }

    /**
     * Binds to the chosen browser's Custom Tabs service and asks it to warm up, and does nothing
     * when no package qualifies; the boolean result of the connection attempt is ignored.
     */
    @JvmStatic
    fun initCustomTab(context: Context) {
        val packageName = getCustomTabPackageName(context)
        if (packageName != null && packageName.isNotEmpty()) {
            CustomTabsClient.connectAndInitialize(context, packageName)
        }
    }

    /**
     * Order of preference: the first INSTALLED entry in the order getBlacklistedBrowsersInfo
     * produced them, then any stable Chrome entry whatever its status (OLD or DISABLED), and
     * finally a new NOT_INSTALLED record for stable Chrome when the list holds neither.
     */
    @JvmStatic
    fun getBrowserInfo(context: Context): BrowserInfo {
        val browserInfoList = getBlacklistedBrowsersInfo(context)
        for (browserInfo in browserInfoList) {
            if (browserInfo.browserStatus == BrowserStatus.INSTALLED) {
                return browserInfo
            }
        }
        for (browserInfo in browserInfoList) {
            if (browserInfo.packageName == STABLE_CHROME_PACKAGE) {
                return browserInfo
            }
        }
        return BrowserInfo(BrowserStatus.NOT_INSTALLED, STABLE_CHROME_PACKAGE)
    }


    const val STABLE_CHROME_PACKAGE = "com.android.chrome"
    private const val BETA_CHROME_PACKAGE = "com.chrome.beta"
    private const val DEV_CHROME_PACKAGE = "com.chrome.dev"
    private const val LOCAL_CHROME_PACKAGE = "com.google.android.apps.chrome"

    private const val STABLE_SAMSUNG_PACKAGE = "com.sec.android.app.sbrowser"

    private const val STABLE_EDGE_PACKAGE = "com.microsoft.emmx"

    private const val STABLE_TOR_PACKAGE = "org.torproject.torbrowser"
    private const val ALPHA_TOR_PACKAGE = "org.torproject.torbrowser_alpha"

    private const val BETA_SAMSUNG_PACKAGE = "com.sec.android.app.sbrowser.beta"

    private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"

    /**
     * Lowest Chrome major version, parsed from versionName, that counts as INSTALLED; for example
     * 48.0.x passes and 47.0.x is rated OLD.
     */
    private const val FIRST_WORKING_CHROME_CUSTOMTAB_VERSION = 48

    /**
     * Lowest Samsung Internet major version that can be INSTALLED, checked together with
     * BROKEN_SAMSUNG_INTERNET_VERSION.
     */
    private const val FIRST_WORKING_SAMSUNG_CUSTOMTAB_VERSION = 5

    // Chrome major versions that must not be used for Custom Tabs
    private val CHROME_VERSION_BLACKLIST = ArrayList<Int>()

    /**
     * Compared against versionCode, not versionName, so this one exact build is rated OLD even
     * when its major version passes.
     */
    private const val BROKEN_SAMSUNG_INTERNET_VERSION = 1120147500

    private val LOGGER: Logger = LoggerFactory.getLogger(CustomTabBrowserHelper::class.java)

    /**
     * Matches by substring, not equality, so any package name containing one of these four strings
     * counts as Chrome.
     */
    private fun isPackageNameChrome(packageName: String): Boolean {
        return (packageName.contains(STABLE_CHROME_PACKAGE) ||
                packageName.contains(BETA_CHROME_PACKAGE) ||
                packageName.contains(DEV_CHROME_PACKAGE) ||
                packageName.contains(LOCAL_CHROME_PACKAGE))
    }

    private fun isChromeVersionValid(version: Int): Boolean {
        return version >= FIRST_WORKING_CHROME_CUSTOMTAB_VERSION &&
                !CHROME_VERSION_BLACKLIST.contains(version)
    }

    /**
     * The beta name already contains the stable one, so the stable check alone would match both.
     */
    private fun isPackageNameSamsung(packageName: String): Boolean {
        return packageName.contains(STABLE_SAMSUNG_PACKAGE) ||
                packageName.contains(BETA_SAMSUNG_PACKAGE)
    }

    private fun isPackageNameEdge(packageName: String): Boolean {
        return packageName.contains(STABLE_EDGE_PACKAGE)
    }

    private fun isPackageNameTor(packageName: String): Boolean {
        return packageName.contains(STABLE_TOR_PACKAGE) ||
                packageName.contains(ALPHA_TOR_PACKAGE)
    }

    private fun isSamsungVersionValid(version: Int): Boolean {
        return version >= FIRST_WORKING_SAMSUNG_CUSTOMTAB_VERSION
    }

    private fun isSamsungVersionCodeValid(versionCode: Int): Boolean {
        return versionCode != BROKEN_SAMSUNG_INTERNET_VERSION
    }

    /**
     * The default handler is listed first and then appears again in the full query, so the list
     * can hold duplicates. Order matters because getPackageName returns the first supporting
     * package. The result is an empty list when the PackageManager is null.
     */
    private fun getAllActionViewHandlers(context: Context): List<String> {
        val packageNames: MutableList<String> = ArrayList()
        var views: List<ResolveInfo> = ArrayList()
        val packageManager = context.packageManager
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))

        if (packageManager != null) {
            // Get default VIEW intent handler.
            val defaultViewHandlerInfo = packageManager.resolveActivity(activityIntent, 0)
            if (defaultViewHandlerInfo != null) {
                packageNames.add(defaultViewHandlerInfo.activityInfo.packageName)
            }

            // Get all apps that can handle VIEW intents.
            views = packageManager.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL)
            for (info in views) {
                packageNames.add(info.activityInfo.packageName)
            }
        }

        return packageNames
    }

    /**
     * Produces one status per VIEW activity, so a browser with several activities can yield
     * several entries. Packages outside the four families produce no entry, and neither do Edge or
     * Tor without a Custom Tabs service.
     */
    private fun getBlacklistedBrowsersInfo(context: Context): List<BrowserInfo> {
        val browserInfos: MutableList<BrowserInfo> = ArrayList()

        var views: List<ResolveInfo> = ArrayList()
        var viewWebs: List<ResolveInfo> = ArrayList()
        val packageManager = context.packageManager
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))

        if (packageManager != null) {
            // Get all enabled VIEW handlers.
            views = packageManager.queryIntentActivities(webIntent, PackageManager.MATCH_ALL)

            // Android 7.0 and above
            viewWebs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Disabled handlers are queried only from Android 7.0 on, so on older releases no
                // browser is ever rated DISABLED.
                packageManager.queryIntentActivities(webIntent, PackageManager.GET_DISABLED_COMPONENTS)
            } else {
                ArrayList()
            }

        }

        for (info in views) {
            val serviceIntent = Intent()
            serviceIntent.action = ACTION_CUSTOM_TABS_CONNECTION
            serviceIntent.setPackage(info.activityInfo.packageName)

            // The !! cannot throw, because when packageManager is null, views stays empty and this
            // loop body never runs.
            val serviceInfo = packageManager!!.resolveService(serviceIntent, 0)
            if (serviceInfo != null) {
                try {
                    val packageInfo = context.packageManager.getPackageInfo(serviceInfo.serviceInfo.packageName, 0)
                    val packageVersion = packageInfo.versionName
                    // A missing or empty versionName skips the package entirely, so it gets no
                    // entry, and blacklistFiltering drops it if it belongs to one of the four
                    // families.
                    if (packageVersion.isNullOrEmpty()) {
                        continue
                    }
                    // Example: 120.0.6099.144 splits into 120, 0, 6099 and 144, so major is 120. A
                    // versionName such as 12a.0 makes valueOf throw NumberFormatException, which
                    // is caught below and leaves the package without an entry.
                    val versionNumbers = packageVersion.split(Pattern.quote(".").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (versionNumbers.isNotEmpty()) {
                        val major = Integer.valueOf(versionNumbers[0])


                        // Chrome is tested first; a Chrome package that fails the version check
                        // falls to OLD and never reaches the Samsung, Edge or Tor checks.
                        if (isChromeVersionValid(major) && isPackageNameChrome(packageInfo.packageName)) {
                            browserInfos.add(BrowserInfo(BrowserStatus.INSTALLED, packageInfo.packageName))
                            continue
                        }
                        if (isPackageNameChrome(info.activityInfo.packageName)) {
                            browserInfos.add(BrowserInfo(BrowserStatus.OLD, packageInfo.packageName))
                            continue
                        }


                        // Example: a Samsung package with versionName 4.x is OLD, and 6.x is
                        // INSTALLED unless its versionCode equals BROKEN_SAMSUNG_INTERNET_VERSION.
                        if (isSamsungVersionValid(major) && isSamsungVersionCodeValid(packageInfo.versionCode) &&
                            isPackageNameSamsung(packageInfo.packageName)
                        ) {

                            browserInfos.add(BrowserInfo(BrowserStatus.INSTALLED, packageInfo.packageName))
                            continue
                        }
                        if (isPackageNameSamsung(info.activityInfo.packageName)) {
                            browserInfos.add(BrowserInfo(BrowserStatus.OLD, packageInfo.packageName))
                            continue
                        }


                        // Edge and Tor are rated OLD whatever their version, so with the filtering
                        // above they are never chosen.
                        if (isPackageNameEdge(info.activityInfo.packageName)) {
                            browserInfos.add(
                                BrowserInfo(BrowserStatus.OLD, packageInfo.packageName)
                            )
                            continue
                        }


                        if (isPackageNameTor(info.activityInfo.packageName)) {
                            browserInfos.add(
                                BrowserInfo(BrowserStatus.OLD, packageInfo.packageName)
                            )
                        }
                    }
                } catch (ex: PackageManager.NameNotFoundException) {
                    LOGGER.error("PackageInfo name not found: message: ${ex.message}, cause: ${ex.cause}", ex)

                } catch (ex: NumberFormatException) {
                    LOGGER.error("PackageInfo version not valid: message: ${ex.message}, cause: ${ex.cause}", ex)
                }

            } else {
                // Without a Custom Tabs service, Chrome and Samsung count as OLD and other
                // browsers get no entry.
                try {
                    val packageInfo = context.packageManager.getPackageInfo(info.activityInfo.packageName, 0)

                    if (isPackageNameChrome(packageInfo.packageName)) {
                        browserInfos.add(BrowserInfo(BrowserStatus.OLD, info.activityInfo.packageName))
                        continue
                    }
                    if (isPackageNameSamsung(packageInfo.packageName)) {
                        browserInfos.add(BrowserInfo(BrowserStatus.OLD, info.activityInfo.packageName))
                        continue
                    }

                } catch (ex: PackageManager.NameNotFoundException) {
                    LOGGER.error("PackageInfo name not found: message: ${ex.message}, cause: ${ex.cause}", ex)
                }

            }
        }

        // Handlers present in the disabled-inclusive query but absent from the enabled list are
        // treated as disabled. Only Chrome and Samsung are recorded, appended after all entries
        // from the loop above.
        for (infoWeb in viewWebs) {
            var found = false
            for (info in views) {
                if (info.activityInfo.packageName == infoWeb.activityInfo.packageName) {
                    found = true
                }
            }
            if (!found) {
                if (isPackageNameChrome(infoWeb.activityInfo.packageName)) {
                    browserInfos.add(BrowserInfo(BrowserStatus.DISABLED, infoWeb.activityInfo.packageName))
                    continue
                }
            }
            if (!found) {
                if (isPackageNameSamsung(infoWeb.activityInfo.packageName)) {
                    browserInfos.add(BrowserInfo(BrowserStatus.DISABLED, infoWeb.activityInfo.packageName))
                    continue
                }
            }
        }
        return browserInfos
    }

    /**
     * Returns true if any activity resolves an http VIEW intent; unlike getCustomTabPackageName,
     * it does not require Custom Tabs support.
     */
    @JvmStatic
    fun webBrowserExists(context: Context): Boolean {
        val httpUri = Uri.parse("http://www.example.com")
        val intent = Intent(Intent.ACTION_VIEW, httpUri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
        intent.data = httpUri
        val info = context
                .packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_ALL)
        return !(null == info || info.isEmpty())
    }
}
