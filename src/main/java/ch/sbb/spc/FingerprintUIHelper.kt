/*
 * Runs one fingerprint authentication session through FingerprintManagerCompat and shows each
 * callback on an icon and a text view, then reports the final outcome to a
 * FingerprintUIHelperListener after a short delay. Instances come only from the nested builder,
 * because the constructor is private. startListening opens a session with a new CancellationSignal
 * and registers this helper as the callback; stopListening cancels it and marks the cancellation
 * as self-made so the resulting error stays hidden. Help and failure messages are shown for a
 * while and then a posted runnable restores the neutral icon, color and hint captured at
 * construction.
 */
package ch.sbb.spc

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import org.slf4j.LoggerFactory

class FingerprintUIHelper private constructor(
    private val fingerprintManager: FingerprintManagerCompat,
    private val icon: ImageView,
    private val errorTextView: TextView,
    private val spcFingerprintUIHelperListener: FingerprintUIHelperListener
) : FingerprintManagerCompat.AuthenticationCallback() {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(FingerprintUIHelper::class.java)

        /**
         * Used both as how long a warning stays before the reset runnable runs and as the delay
         * before onError reaches the listener.
         */
        private const val ERROR_TIMEOUT_MILLIS: Long = 1600
        /**
         * Delay between showing the success state and calling onAuthenticated, so the success icon
         * and text are visible first.
         */
        private const val SUCCESS_DELAY_MILLIS: Long = 1300
    }

    private var cancellationSignal: CancellationSignal? = null

    /**
     * Set true only by stopListening and cleared by startListening; while true, error callbacks
     * show nothing and skip onError.
     */
    private var selfCancelled: Boolean = false

    /**
     * Captured once at construction, so the helper must be built while the views show their
     * neutral state, or the reset will restore a warning look.
     */
    private val iconRes: Drawable = icon.drawable
    private val textColor = errorTextView.currentTextColor

    /**
     * Posted by showError and removed on success; it puts back the original color, the hint text
     * and the original drawable.
     */
    var mResetErrorTextRunnable: Runnable = Runnable {
        errorTextView.setTextColor(textColor)
        errorTextView.text = errorTextView.resources.getString(R.string.fingerprint_hint)
        icon.setImageDrawable(iconRes)
    }

    /**
     * Checks whether fingerprint is available or not.
     *
     * @return true if fingerprint is available else false.
     */
    val isFingerprintAuthAvailable: Boolean
        get() {
            // Both conditions are needed: hardware alone without an enrolled fingerprint counts as
            // unavailable.
            val isAvailable =
                fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()
            LOGGER.info("fingerprint isAvailable $isAvailable")
            return isAvailable
        }

    fun startListening(cryptoObject: FingerprintManagerCompat.CryptoObject?) {
        // Returns without any callback, so callers must check isFingerprintAuthAvailable
        // themselves to tell this case apart from a running session.
        if (!isFingerprintAuthAvailable) {
            return
        }

        LOGGER.info("listen fingerprint authentication")
        // Each session gets its own signal, and stopListening cancels whichever one is stored
        // here.
        cancellationSignal = CancellationSignal()
        selfCancelled = false
        fingerprintManager.authenticate(cryptoObject, 0 /* flags */, cancellationSignal, this,
            null /* handler */)
        icon.setImageDrawable(iconRes)
    }

    fun stopListening() {
        LOGGER.info("stop fingerprint authentication")
        // Does nothing when no session is stored, so calling it twice is harmless.
        if (cancellationSignal != null) {
            selfCancelled = true
            cancellationSignal!!.cancel()
            cancellationSignal = null
        }
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        LOGGER.error("fingerprint authentication error")
        if (!selfCancelled) {
            showError(errString)
            icon.postDelayed({
                // Checked again because stopListening may run during the 1600 ms delay; then the
                // listener is not told.
                if (!selfCancelled) {
                    spcFingerprintUIHelperListener.onError(errMsgId, errString)
                }
            }, ERROR_TIMEOUT_MILLIS)
        }
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
        LOGGER.info("fingerprint authentication help")
        showError(helpString)
    }

    override fun onAuthenticationFailed() {
        LOGGER.error("fingerprint authentication failed")
        showError(icon.resources.getString(
            R.string.fingerprint_not_recognized))
    }

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        LOGGER.info("fingerprint authentication ok")
        // Drops a pending reset so the hint cannot overwrite the success text.
        errorTextView.removeCallbacks(mResetErrorTextRunnable)
        icon.setImageResource(R.drawable.ic_fingerprint_success)
        errorTextView.setTextColor(
            errorTextView.resources.getColor(R.color.swisspass_fingerprint_success_color, null))
        errorTextView.text = errorTextView.resources.getString(
            R.string.fingerprint_success)
        // This post is not removed by stopListening, so onAuthenticated still arrives 1300 ms
        // later.
        icon.postDelayed({
            spcFingerprintUIHelperListener.onAuthenticated()
        }, SUCCESS_DELAY_MILLIS)
    }

    private fun showError(error: CharSequence?) {
        icon.setImageResource(R.drawable.ic_fingerprint_error)
        errorTextView.text = error
        errorTextView.setTextColor(
            errorTextView.resources.getColor(R.color.swisspass_fingerprint_warning_color, null))
        // Removing before posting restarts the timer, so after several quick messages the text
        // stays 1600 ms past the last one.
        errorTextView.removeCallbacks(mResetErrorTextRunnable)
        errorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS)
    }

    /**
     * Holds the manager so callers can build helpers for different views without passing it again.
     */
    class SPCFingerprintUIHelperBuilder(private val fingerPrintManager: FingerprintManagerCompat) {

        fun build(icon: ImageView, errorTextView: TextView,
                  listener: FingerprintUIHelperListener): FingerprintUIHelper {
            return FingerprintUIHelper(fingerPrintManager, icon, errorTextView, listener)
        }

    }
}
