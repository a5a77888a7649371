/*
 * Carries out one reauthentication request. onCreate reads the method flags, request ID and info
 * text from the launching intent, then starts the device credential screen, opens a fingerprint
 * dialog fragment, or fails at once. The result arrives through onActivityResult or the fragment
 * listener callbacks, is packed by prepareResult, and the activity then finishes. Saving instance
 * state marks the request as paused so that a recreated activity does not start a second prompt.
 */
package ch.sbb.spc

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import org.slf4j.LoggerFactory

class ScreenLockActivity : FragmentActivity(), FingerprintDialogFragmentListener {
    companion object {
        const val REQUEST_ID = "REQUEST_ID"
        const val SCREEN_LOCK_INFO_TEXT = "SCREEN_LOCK_INO_TEXT"
        const val USE_FINGERPRINT_LOCK = "USE_FINGERPRINT_LOCK"
        const val USE_SCREEN_LOCK = "USE_SCREEN_LOCK"
        val REQUEST_PAUSED = "REQUEST_PAUSED"

        private val SCREEN_LOCK_INTENT_REQUEST = 23
        private val LOGGER = LoggerFactory.getLogger(CustomTabActivity::class.java)
    }

    /**
     * Every path reads this with !!, so the launching intent must carry a REQUEST_ID extra or
     * onCreate throws.
     */
    internal var screenLockRequestID: String? = null
    internal var screenLockInfoText: String? = null
    private var useFingerPrint = false
    private var useScreenLock = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LOGGER.info("Screenlock activity")

        useScreenLock = intent.getBooleanExtra(USE_SCREEN_LOCK, false)
        useFingerPrint = intent.getBooleanExtra(USE_FINGERPRINT_LOCK, false)
        screenLockRequestID = intent.getStringExtra(REQUEST_ID)
        screenLockInfoText = intent.getStringExtra(SCREEN_LOCK_INFO_TEXT)

        // check if request has been paused
        if (savedInstanceState != null && savedInstanceState.getBoolean(REQUEST_PAUSED, false)) {
            // Returning here skips starting a new prompt after recreation, since the first one was
            // already launched.
            return
        }

        // Check if reauth screen lcok or fingerprint shall be used, most secure first
        if (useScreenLock && screenLockRequestID!!.isNotEmpty()) {
            val success = ScreenLockHelper.showLockScreen(this, SCREEN_LOCK_INTENT_REQUEST, screenLockInfoText)
            // showLockScreen returns false when KeyguardManager returns no credential intent,
            // which is the case when no secure lock is set.
            if (!success) {
                prepareResult(screenLockRequestID!!, success, 20006, "Failed to show screen lock")
                finish()
            }
        } else if (useFingerPrint && screenLockRequestID!!.isNotEmpty()) {
            openFingerprintFragment()
        } else {
            // Also reached when a flag is true but the request ID is empty, giving an empty
            // requestId with error 20005.
            prepareResult(screenLockRequestID!!, false, 20005, "Reauth method not available")
            finish()
        }
    }

    private fun openFingerprintFragment() {
        LOGGER.info("open fingerprint fragment")
        val fragment = FingerprintDialogFragment()
        val bundle = Bundle()
        bundle.putString(FingerprintDialogFragment.REQUEST_ID, screenLockRequestID)
        bundle.putString(FingerprintDialogFragment.SCREEN_LOCK_INFO_TEXT, screenLockInfoText)
        fragment.arguments = bundle
        fragment.setListener(this)
        fragment.show(supportFragmentManager, "FingerprintFragment")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SCREEN_LOCK_INTENT_REQUEST) {
            if (resultCode == RESULT_OK) {
                prepareResult(screenLockRequestID!!, true)
            } else {
                prepareResult(screenLockRequestID!!, false, 20002, "user cancelled the action")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
        // Finishes for any request code, including codes handed on to super.
        finish()
    }

    override fun onSaveInstanceState(state: Bundle) {
        state.putBoolean(REQUEST_PAUSED, true)
        super.onSaveInstanceState(state)
    }

    override fun onSuccess(requestId: String?) {
        prepareResult(requestId!!, true)
        finish()
    }

    override fun onError(requestId: String?, errorCode: Int, errString: CharSequence?) {
        var message: String = "Fingerprint authentication failed"
        if (errString != null) {
            message = errString.toString()
        }
        prepareResult(requestId!!, false, 20006, message)
        finish()
    }

    override fun onCancel(requestId: String?) {
        // Unlike every other outcome, cancel sets RESULT_CANCELED with no data intent.
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * The result code is RESULT_OK even on failure, so callers must read the "success" extra.
     * errorCode stays 0 on success.
     */
    private fun prepareResult(requestId: String, success: Boolean, errorCode: Int = 0, message: String? = null) {
        val resultIntent = Intent()
        resultIntent.putExtra("requestId", requestId)
        resultIntent.putExtra("success", success)
        resultIntent.putExtra("errorCode", errorCode)
        resultIntent.putExtra("message", message)
        setResult(RESULT_OK, resultIntent)
    }
}
