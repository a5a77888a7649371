/*
 * Acts as an intermediate screen between the host app and a Chrome Custom Tab. It opens the tab,
 * receives the redirect URL that comes back, turns it into an
 * ActivityResultObserver.CustomTabResult in the result intent, and finishes. When Chrome has to be
 * installed, updated or enabled, it either shows an alert or hands the Uri to
 * ActivityResultObserver for the default browser. The shouldCancelRequest flag links the lifecycle
 * callbacks: each action sets it false, onResume resets it to true, and a later resume with no
 * redirect in between returns a cancelled result.
 */
package ch.sbb.spc

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabsIntent

import org.slf4j.LoggerFactory

/**
 * Implements AlertListener so that the buttons of the Chrome alert built in
 * showCustomTabAlertIfNeeded call back into onAlertResult on this same instance.
 */
internal class CustomTabActivity : Activity(), DeviceTools.AlertListener {

    companion object {

        private val LOGGER = LoggerFactory.getLogger(CustomTabActivity::class.java)

        /**
         * Name of the query parameter that handleReauthenticateResponse reads from the redirect
         * URL.
         */
        const val REAUTH_RESPONSE_CODE = "responseCode"

        /**
         * A responseCode with this value maps to error code 20001 in the reauthenticate result;
         * any other value maps to 0.
         */
        const val PASSWORD_ERROR = "pwd_check_failed"

        /**
         * Used both as the incoming intent extra and as the saved-instance-state key, so a
         * recreated activity can compare the two.
         */
        const val EXTRA_REQUESTID = "requestId"

        const val EXTRA_PACKAGE = "package"

        const val EXTRA_URI = "uri"

        /**
         * Holds the redirect URL as a plain String, while EXTRA_URI holds a parcelable Uri for the
         * URL to open.
         */
        const val EXTRA_URL = "EXTRA_URL"

        const val CUSTOM_TAB_REDIRECT_ACTION = "CUSTOM_TAB_REDIRECT_ACTION"

        const val CUSTOM_TAB_OPEN_ACTION = "CUSTOM_TAB_OPEN_ACTION"

        const val CHROME_INSTALL_ACTION = "CHROME_INSTALL_ACTION"

        const val CHROME_UPDATE_ACTION = "CHROME_UPDATE_ACTION"

        const val CHROME_ENABLE_ACTION = "CHROME_ENABLE_ACTION"
    }

    /**
     * Copied into cancelled results and persisted in onSaveInstanceState; it stays null when the
     * launching intent has no such extra.
     */
    private var customTabRequestId: String? = null
    /**
     * Read and reset in onResume: true means a resume should end the flow as cancelled, false
     * means the current action is still in progress.
     */
    private var shouldCancelRequest = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LOGGER.info("Custom tab action intent received")

        // set an empty content view
        setContentView(R.layout.empty)

        // set the request id sent in the intent, if it exists
        customTabRequestId = intent.getStringExtra(EXTRA_REQUESTID)
        // A restored instance whose saved id equals the intent's id does not repeat its action;
        // with the flag left true, the next onResume finishes with a cancelled result.
        if (customTabRequestId.isNullOrEmpty().not() && savedInstanceState != null) {
            val savedId = savedInstanceState.getString(EXTRA_REQUESTID)
            if (customTabRequestId == savedId) {
                shouldCancelRequest = true
                return
            }
        }

        when {
            CUSTOM_TAB_REDIRECT_ACTION == intent.action -> {
                // The redirect string is handed to processUri, which normally finishes the
                // activity with a result.
                val uri = intent.getStringExtra(EXTRA_URL)!!
                processUri(uri)
                // Cleared so that the onResume that directly follows onCreate does not cancel the
                // request.
                shouldCancelRequest = false
            }
            CUSTOM_TAB_OPEN_ACTION == intent.action -> {
                val packageName = intent.getStringExtra(EXTRA_PACKAGE)
                val uri = intent.getParcelableExtra<Uri>(EXTRA_URI)
                // If the package or Uri is missing, the flag stays true and the first onResume
                // returns a cancelled result right away.
                if (!packageName.isNullOrEmpty() && uri != null) {
                    openCustomTab(packageName, uri)
                    shouldCancelRequest = false
                }
            }
            CHROME_INSTALL_ACTION == intent.action -> {
                showCustomTabAlertIfNeeded(CHROME_INSTALL_ACTION, R.string.chrome_alert_message_install_swisspass, this)
                shouldCancelRequest = false
            }
            CHROME_UPDATE_ACTION == intent.action -> {
                showCustomTabAlertIfNeeded(CHROME_UPDATE_ACTION, R.string.chrome_alert_message_update_swisspass, this)
                shouldCancelRequest = false
            }
            CHROME_ENABLE_ACTION == intent.action -> {
                showCustomTabAlertIfNeeded(CHROME_ENABLE_ACTION, R.string.chrome_alert_message_enable_swisspass, this)
                shouldCancelRequest = false
            }
        }
    }

    /**
     * Stores the request id so that onCreate can recognise a recreation of the same request.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(EXTRA_REQUESTID, customTabRequestId)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        LOGGER.info("Custom tab activity resume, is cancelling $shouldCancelRequest")
        // Worked trace: onCreate opens the tab and sets false, the first onResume skips this block
        // and resets the flag to true. When the user comes back from the tab without a redirect,
        // the next onResume sees true and cancels.
        if (shouldCancelRequest) {
            // For the Chrome actions, once a Custom Tab package is available, the resume opens the
            // Uri instead of cancelling.
            if (CHROME_ENABLE_ACTION == intent.action ||
                CHROME_UPDATE_ACTION == intent.action ||
                CHROME_INSTALL_ACTION == intent.action
            ) {
                val chromePackageName = CustomTabBrowserHelper.getCustomTabPackageName(this)
                if (!chromePackageName.isNullOrEmpty()) {
                    openUriInDefaultBrowser()
                    return
                }
            }
            // A cancelled result has a null type, no code or error, error code 0, and true as its
            // last argument.
            val resultIntent = Intent()
            resultIntent.putExtra(
                "result",
                ActivityResultObserver.CustomTabResult(null, customTabRequestId, null, null, 0, true),
            )
            setResult(RESULT_OK, resultIntent)
            finish()
        }
        shouldCancelRequest = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        LOGGER.info("onNewIntent received")
        // Android calls onNewIntent before onResume, so clearing the flag here keeps that next
        // resume from cancelling while the redirect is handled.
        shouldCancelRequest = false

        when {
            CUSTOM_TAB_REDIRECT_ACTION == intent.action -> {
                val uri = intent.getStringExtra(EXTRA_URL)!!
                processUri(uri)
            }
            else -> {}
        }
    }

    /**
     * The substring checks run in order, so the first match wins: "…/register/abc?state=x" goes to
     * handleRegisterResponse, not to the login branch. An unmatched URL finishes without setting a
     * result.
     */
    private fun processUri(uri: String) {
        when {
            uri.isEmpty() -> {
                // do nothing
            }
            uri.contains("register") -> handleRegisterResponse(uri)
            uri.contains("reauthenticate") -> handleReauthenticateResponse(uri)
            uri.contains("close") -> handleSuccessResponse(uri)
            uri.contains("state") -> handleLoginResponse(uri)
            else -> finish()
        }
    }

    private fun openCustomTab(packageName: String, uri: Uri) {
        // The builder hides the URL bar on scroll and shows no page title.
        val builder = CustomTabsIntent.Builder().enableUrlBarHiding().setShowTitle(false)
        builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left)
        builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right)

        val customTabIntent = builder.build()
        // Setting the package makes the tab open in the chosen browser instead of going through a
        // chooser.
        customTabIntent.intent.setPackage(packageName)
        customTabIntent.launchUrl(this, uri)
    }

    /**
     * Reads state, code and error from the query. Example: "?state=s1&code=c1" gives error code 0,
     * while "?state=s1&error=denied" gives 20001 with "denied" as the error string.
     */
    private fun handleLoginResponse(urlString: String) {
        val parsedUri = Uri.parse(urlString)
        val correlationId = parsedUri.getQueryParameter("state")
        val authorizationCode = parsedUri.getQueryParameter("code")
        val errorString = parsedUri.getQueryParameter("error")

        if (correlationId.isNullOrEmpty()) {
            LOGGER.error("Invalid correlation ID handleLoginResponse")
            // An empty or missing state ends the flow with an exception instead of a result.
            throw SecurityException("Empty correlation ID")
        }

        LOGGER.info("Valid correlation ID handleLoginResponse")
        val errorCode = if (errorString.isNullOrEmpty()) 0 else 20001
        val resultIntent = Intent()
        resultIntent.putExtra(
            "result",
            ActivityResultObserver.CustomTabResult(
                ActivityResultObserver.CustomTabResultType.LOGIN,
                correlationId,
                authorizationCode,
                errorString,
                errorCode,
                false,
            ),
        )
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun handleReauthenticateResponse(urlString: String) {
        val parsedUri = Uri.parse(urlString)
        // Here the correlation id is the last path segment, not a query value. Example:
        // "…/reauthenticate/r42?responseCode=pwd_check_failed" gives id r42 and error code 20001.
        val correlationId = parsedUri.lastPathSegment
        val responseCode = parsedUri.getQueryParameter(REAUTH_RESPONSE_CODE)

        if (correlationId.isNullOrEmpty()) {
            LOGGER.error("Invalid customTabRequestId ID handleReauthenticateResponse")
            throw SecurityException("Empty customTabRequestId ID")
        }

        LOGGER.info("Valid customTabRequestId handleReauthenticateResponse")
        val errorCode = if (PASSWORD_ERROR == responseCode) 20001 else 0
        val resultIntent = Intent()
        resultIntent.putExtra(
            "result",
            ActivityResultObserver.CustomTabResult(
                ActivityResultObserver.CustomTabResultType.REAUTHENTICATE,
                correlationId,
                null,
                responseCode,
                errorCode,
                false,
            ),
        )
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun handleSuccessResponse(urlString: String) {
        val parsedUri = Uri.parse(urlString)
        val successString = parsedUri.getQueryParameter("success")

        // Known success values map to codes 60001 to 60004; a missing or unknown value maps to
        // 20002.
        val errorCode: Int = when (successString) {
            "accountDeleted" -> 60001
            "loginChanged" -> 60002
            "profileChanged" -> 60003
            "cardLinked" -> 60004
            else -> 20002
        }

        // Only the 600xx codes carry OPEN_IN_BROWSER as the type; 20002 leaves the type null.
        val resultType: ActivityResultObserver.CustomTabResultType? = when {
            errorCode != 20002 -> ActivityResultObserver.CustomTabResultType.OPEN_IN_BROWSER
            else -> null
        }
        val resultIntent = Intent()
        resultIntent.putExtra(
            "result",
            ActivityResultObserver.CustomTabResult(
                resultType,
                null,
                null,
                null,
                errorCode,
                false,
            ),
        )
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun requestIdFromUrl(url: String) = url.split('?')[0].split('/').lastOrNull() ?: ""

    private fun handleRegisterResponse(url: String) {
        val resultIntent = Intent()
        resultIntent.putExtra(
            "result",
            ActivityResultObserver.CustomTabResult(
                ActivityResultObserver.CustomTabResultType.REGISTER,
                requestIdFromUrl(url),
                null,
                null,
                0,
                false,
            ),
        )
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Once the user has accepted default-browser use, no alert is shown and the Uri goes straight
     * to the default browser.
     */
    private fun showCustomTabAlertIfNeeded(action: String, @StringRes message: Int, alertListener: DeviceTools.AlertListener) {
        when {
            (
                (action == CHROME_INSTALL_ACTION || action == CHROME_ENABLE_ACTION || action == CHROME_UPDATE_ACTION) &&
                    DeviceTools.isDefaultBrowserUsageAccepted(this)
                ) -> {
                openUriInDefaultBrowser()
            }
            else -> {
                LOGGER.info("show customtab alert")
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.alert_title)
                builder.setMessage(message)
                builder.setCancelable(false)
                // The positive button text matches the remedy for the given action.
                val positiveButtonId = when (action) {
                    CHROME_INSTALL_ACTION -> R.string.open_play_store
                    CHROME_ENABLE_ACTION -> R.string.enable_button
                    CHROME_UPDATE_ACTION -> R.string.update_button
                    else -> R.string.ok_capital
                }

                val negativeButtonId = R.string.continue_button
                // The dialog cannot be cancelled, so one of these two buttons always decides the
                // outcome through onAlertResult.
                builder.setPositiveButton(positiveButtonId) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    alertListener.onAlertResult(action, true)
                }
                builder.setNegativeButton(negativeButtonId) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    alertListener.onAlertResult(action, false)
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    private fun openUriInDefaultBrowser() {
        LOGGER.info("open default browser")
        // Every path into this method depends on the launching intent carrying EXTRA_URI.
        val uri = intent.getParcelableExtra<Uri>(EXTRA_URI)!!
        val activityResultObserver = ActivityResultObserver.instance
        val pkg = baseContext.packageName
        activityResultObserver.showInDefaultBrowser(uri, pkg)
    }

    /**
     * Accepting sends the user to the store; declining records that the default browser is
     * acceptable, so later Chrome actions skip the dialog.
     */
    override fun onAlertResult(action: String, accepted: Boolean) {
        if (action == CHROME_ENABLE_ACTION || action == CHROME_UPDATE_ACTION) {
            if (accepted) {
                openChromeInPlayStore()
            } else {
                DeviceTools.setDefaultBrowserUsageAccepted(this, true)
                openUriInDefaultBrowser()
            }
        } else if (action == CHROME_INSTALL_ACTION) {
            if (accepted) {
                openStore()
            } else {
                DeviceTools.setDefaultBrowserUsageAccepted(this, true)
                openUriInDefaultBrowser()
            }
        }
    }

    private fun openStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://")))
        } catch (e: ActivityNotFoundException) {
            LOGGER.error("market app not found, use browser", e)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/")))
        }
    }

    private fun openChromeInPlayStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome")))
        } catch (e: ActivityNotFoundException) {
            LOGGER.error("market app not found, use browser", e)
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")),
            )
        }
    }
}
