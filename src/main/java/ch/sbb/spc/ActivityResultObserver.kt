/*
 * Connects suspending callers to Android activity results for AGB acceptance, the custom tab,
 * screen-lock reauthentication and the default browser. init keeps weak references to a registry
 * and lifecycle in a static holder and attaches one shared observer, which registers four
 * launchers with that registry on ON_CREATE. Each show method replaces the matching
 * CompletableDeferred, launches through the holder's launcher and returns the deferred; the
 * registered callback later completes it through the matching complete method. init must run, and
 * the owner must reach ON_CREATE, before any show call; otherwise holder!! or an uninitialized
 * launcher throws. ON_DESTROY detaches the observer and clears the holder.
 */
package ch.sbb.spc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.Browser
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.parcelize.Parcelize
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@SuppressLint("LogNotTimber")
class ActivityResultObserver : LifecycleObserver {

    /**
     * Outcome kinds carried in CustomTabResult; ERROR is also what parseResult builds when no
     * result comes back.
     */
    enum class CustomTabResultType {
        LOGIN,
        REAUTHENTICATE,
        REGISTER,
        OPEN_IN_BROWSER,
        ERROR
    }

    /**
     * Parcelable so the custom tab activity can return it in the "result" extra, and the internal
     * constructor keeps construction inside this module.
     */
    @Parcelize
    data class CustomTabResult internal constructor(
        val type: CustomTabResultType?,
        val correlationId: String?,
        val code: String? = null,
        val error: String? = null,
        val errorCode: Int = 0,
        val canceled: Boolean = false,
    ) : Parcelable

    companion object {
        /**
         * Shared by every caller: replaced on each init and set to null on destroy, and all show
         * methods dereference it with !!.
         */
        private var holder: Holder? = null

        private val LOGGER: Logger = LoggerFactory.getLogger(ActivityResultObserver::class.java)

        /**
         * Only one observer exists, so the pending deferred fields below are shared across every
         * lifecycle passed to init.
         */
        val instance = ActivityResultObserver()

        fun init(
            registry: ActivityResultRegistry,
            lifecycle: Lifecycle
        ) {
            // Copied to a local so the checks and the removal act on the same holder.
            val currentHolder = holder
            // detach the shared observer from the previously registered lifecycle
            if (currentHolder != null &&
                currentHolder.lifecycleRef != null &&
                currentHolder.lifecycleRef.get() != null
            ) {
                currentHolder.lifecycleRef.get()?.run {
                    removeObserver(instance)
                }
            }
            // Weak references keep the holder from holding the registry or lifecycle alive; if the
            // registry is collected before ON_CREATE, no launchers get registered.
            holder = Holder(WeakReference(registry), WeakReference(lifecycle))
            // A lifecycle already past CREATED replays ON_CREATE to a newly added observer, so
            // registration can happen right here.
            lifecycle.addObserver(instance)
        }
    }

    /**
     * One pending request per kind: a new show call overwrites the field, and only showAgb first
     * resolves the previous request with null.
     */
    private var agbResult: CompletableDeferred<Boolean?>? = null
    private var customTabResult: CompletableDeferred<CustomTabResult>? = null
    private var reauthResult: CompletableDeferred<ReauthResponse?>? = null
    private var openInBrowserResult: CompletableDeferred<Response?>? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    @Suppress("unused")
    fun onCreate(owner: LifecycleOwner) {
        // Registration uses fixed keys; if the registry reference is already cleared the launchers
        // stay uninitialized.
        holder?.registryRef?.get()?.let {
            holder?.acceptAgb = it.register(
                "agb_activity", owner, ShowAgbContract()
            ) { result -> completeAcceptAgb(result) }

            holder?.customTab = it.register("custom_tab_activity", owner, ShowCustomTabContract()) { result ->
                completeCustomTab(result)
            }

            holder?.reauth = it.register("reauth_activity", owner, ShowReauthContract()) { result ->
                completeReauth(result)
            }

            holder?.openInDefaultBrowser = it.register("default_browser", owner, ShowInDefaultBrowserContract()) { result ->
                completeOpenInDefaultBrowser(result)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // After this, show calls fail on holder!! until init is called again.
        holder?.lifecycleRef?.get()?.removeObserver(this)
        holder = null
    }

    internal fun completeAcceptAgb(result: Boolean?) {
        // Does nothing when no request was started; completing an already completed deferred has
        // no effect.
        agbResult?.complete(result)
    }

    internal fun completeCustomTab(result: CustomTabResult) {
        customTabResult?.complete(result)
    }

    internal fun completeReauth(result: ReauthResponse?) {
        reauthResult?.complete(result)
    }

    internal fun completeOpenInDefaultBrowser(result: Response) {
        openInBrowserResult?.complete(result)
    }

    internal fun showAgb(url: String): CompletableDeferred<Boolean?> {
        // Any earlier waiter is resolved with null, as though no answer was given.
        agbResult?.complete(null)
        agbResult = CompletableDeferred()
        holder!!.acceptAgb.launch(url)
        return agbResult!!
    }

    internal fun showCustomTab(
        requestId: String,
        customTabPackage: String,
        uri: Uri
    ): CompletableDeferred<CustomTabResult> {
        // Shares the deferred and launcher with showChromeError, so only the latest of the two is
        // tracked.
        customTabResult = CompletableDeferred()
        holder!!.customTab.launch(CustomTabArgs(requestId, customTabPackage, uri, null))
        return customTabResult!!
    }

    internal fun showChromeError(
        requestId: String,
        browserInfo: BrowserInfo,
        uri: Uri
    ): CompletableDeferred<CustomTabResult> {
        customTabResult = CompletableDeferred()
        // A null package plus browserInfo makes the contract switch to a Chrome update, enable or
        // install action.
        holder!!.customTab.launch(CustomTabArgs(requestId, null, uri, browserInfo))
        return customTabResult!!
    }

    internal fun showReauth(
        requestId: String,
        method: ReauthenticationMethod,
        infoText: String,
    ): CompletableDeferred<ReauthResponse?> {
        reauthResult = CompletableDeferred()
        holder!!.reauth.launch(ReauthArgs(requestId, method, infoText))
        return reauthResult!!
    }

    internal fun showInDefaultBrowser(uri: Uri, packageName: String): CompletableDeferred<Response?> {

        openInBrowserResult = CompletableDeferred()
        // Launch throws ActivityNotFoundException when no activity can handle the ACTION_VIEW
        // intent.
        try {
            holder!!.openInDefaultBrowser.launch(ShowInDefaultBrowserArgs(uri, packageName))
        } catch (e: ActivityNotFoundException) {
            LOGGER.info("no browser installed or enabled")
            // Completing right away gives the caller an answer with the fixed code 20003 without
            // any activity running.
            openInBrowserResult!!.complete(SimpleResponse(20003, "no browser installed or enabled"))
        }
        return openInBrowserResult!!
    }

    /**
     * The launchers are lateinit and set only in onCreate; reading them first throws.
     */
    class Holder(
        val registryRef: WeakReference<ActivityResultRegistry>,
        val lifecycleRef: WeakReference<Lifecycle>,
    ) {
        lateinit var acceptAgb: ActivityResultLauncher<String>
        lateinit var customTab: ActivityResultLauncher<CustomTabArgs>
        lateinit var reauth: ActivityResultLauncher<ReauthArgs>
        lateinit var openInDefaultBrowser: ActivityResultLauncher<ShowInDefaultBrowserArgs>
    }

    @SuppressLint("LogNotTimber")
    class ShowAgbContract : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String): Intent {
            return Intent(context, SwissPassMobileAGBActivity::class.java).also {
                it.putExtra(SwissPassMobileAGBActivity.EXTRA_AGB_URL, input)
            }
        }

        /**
         * Only RESULT_OK with an "accepted" extra of true gives true; cancel, a missing intent or
         * a missing extra all give false.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return when (resultCode) {
                Activity.RESULT_OK -> intent?.getBooleanExtra("accepted", false) ?: false
                else -> false
            }
        }
    }

    class ShowCustomTabContract : ActivityResultContract<CustomTabArgs, CustomTabResult>() {

        /**
         * Starts with the open action; when browserInfo is present the action is replaced by one
         * chosen from the browser status.
         */
        override fun createIntent(context: Context, input: CustomTabArgs): Intent {
            return Intent(context, CustomTabActivity::class.java).also {
                it.action = CustomTabActivity.CUSTOM_TAB_OPEN_ACTION
                if (input.browserInfo != null) {
                    // OLD maps to update and DISABLED to enable; every other status falls back to
                    // install.
                    it.action = when (input.browserInfo.browserStatus) {
                        BrowserStatus.OLD -> CustomTabActivity.CHROME_UPDATE_ACTION
                        BrowserStatus.DISABLED -> CustomTabActivity.CHROME_ENABLE_ACTION
                        else -> CustomTabActivity.CHROME_INSTALL_ACTION
                    }
                }
                it.putExtra(CustomTabActivity.EXTRA_REQUESTID, input.requestId)
                it.putExtra(CustomTabActivity.EXTRA_PACKAGE, input.customTabPackage)
                it.putExtra(CustomTabActivity.EXTRA_URI, input.uri)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): CustomTabResult {
            // The result code is ignored: a returned "result" extra is used as is, and no extra
            // (for example, back pressed) yields ERROR with a null correlationId.
            return intent?.getParcelableExtra<CustomTabResult>("result")
                ?: CustomTabResult(CustomTabResultType.ERROR, null)
        }
    }

    data class CustomTabArgs(
        val requestId: String,
        val customTabPackage: String?,
        val uri: Uri,
        val browserInfo: BrowserInfo?,
    )

    data class ReauthArgs(
        val requestId: String,
        val method: ReauthenticationMethod,
        val infoText: String
    )

    class ShowReauthContract : ActivityResultContract<ReauthArgs, ReauthResponse?>() {
        override fun createIntent(context: Context, input: ReauthArgs): Intent {
            return Intent(context, ScreenLockActivity::class.java).also {
                it.putExtra(ScreenLockActivity.REQUEST_ID, input.requestId)
                // select the lock type shown by the screen lock activity
                if (input.method === ReauthenticationMethod.DEVICE_SCREENLOCK) {
                    it.putExtra(ScreenLockActivity.USE_SCREEN_LOCK, true)
                } else if (input.method === ReauthenticationMethod.FINGERPRINT_ONLY) {
                    it.putExtra(ScreenLockActivity.USE_FINGERPRINT_LOCK, true)
                }
                it.putExtra(ScreenLockActivity.SCREEN_LOCK_INFO_TEXT, input.infoText)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ReauthResponse? {
            // On RESULT_OK the intent and its requestId extra must be present, otherwise !!
            // throws; any other code yields null.
            return if (resultCode == Activity.RESULT_OK) {
                val requestId = intent!!.getStringExtra("requestId")
                val success = intent.getBooleanExtra("success", false)
                val errorCode = intent.getIntExtra("errorCode", 0)
                // A missing message becomes an empty string, while missing success and errorCode
                // read as false and 0.
                val message = intent.getStringExtra("message") ?: ""
                ReauthResponse(requestId!!, success, message, errorCode)
            } else {
                null
            }
        }

    }

    data class ReauthResponse(
        val requestId: String,
        val success: Boolean,
        val message: String = "",
        val errorCode: Int = 0,
    )

    data class ShowInDefaultBrowserArgs(
        val uri: Uri,
        val packageName: String
    )

    class ShowInDefaultBrowserContract : ActivityResultContract<ShowInDefaultBrowserArgs, Response>() {
        override fun createIntent(context: Context, input: ShowInDefaultBrowserArgs): Intent {
            return Intent(Intent.ACTION_VIEW, input.uri).also {
                // Passes the calling package so the browser can reuse the window opened for this
                // application.
                it.putExtra(Browser.EXTRA_APPLICATION_ID, input.packageName)
                it.data = input.uri
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Response {
            // Whatever the browser returns, the caller gets a default SimpleResponse, because the
            // result code and intent are not read.
            return SimpleResponse()
        }
    }
}
