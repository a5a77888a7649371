/*
 * Shows a dialog that runs a fingerprint check and reports the result for one request id to a
 * FingerprintDialogFragmentListener. onCreate reads the request id, the info text and the
 * night-mode flag. onViewCreated builds a FingerprintUIHelper bound to the icon and status views,
 * with this fragment as its listener, and listening runs between onResume and onPause. Success,
 * error and the cancel button each clear detectDismiss before calling the listener, so a dismissal
 * that follows doesn't send a second cancel; only a dismissal not caused by these makes onDismiss
 * report onCancel.
 */
package ch.sbb.spc

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.DialogFragment
import ch.sbb.spc.FingerprintUIHelper.SPCFingerprintUIHelperBuilder
import ch.sbb.spc.databinding.FingerprintDialogContainerBinding

class FingerprintDialogFragment : DialogFragment(), FingerprintUIHelperListener {

    companion object {
        val REQUEST_ID = "REQUEST_ID"
        val SCREEN_LOCK_INFO_TEXT = "SCREEN_LOCK_INO_TEXT"
    }

    private lateinit var fingerprintManager: FingerprintManagerCompat
    private lateinit var fingerprintUIHelper: FingerprintUIHelper
    private var requestId: String? = null
    private var infoText: String? = null
    private var isDarkMode = false
    private var fingerprintUIHelperBuilder: SPCFingerprintUIHelperBuilder? = null
    private var cryptoObject: FingerprintManagerCompat.CryptoObject? = null
    /**
     * Stays true until one outcome has been reported; onDismiss reads it to tell an outside
     * dismissal from one that follows a reported outcome.
     */
    private var detectDismiss = true
    /**
     * Lateinit: setListener must run before any outcome, or the first callback throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fingerprintListener: FingerprintDialogFragmentListener

    private var _binding: FingerprintDialogContainerBinding? = null
    /**
     * Throws unless called between onCreateView and onDestroyView; cancel and onError use _binding
     * directly so they don't throw once the view is gone.
     */
    private val binding get() = _binding!!

    internal fun setListener(fingerprintListener: FingerprintDialogFragmentListener) {
        this.fingerprintListener = fingerprintListener
    }

    private fun setColorMode() {
        val whiteColor = ResourcesCompat.getColor(resources, R.color.swisspass_white, null)
        val blackColor = ResourcesCompat.getColor(resources, R.color.swisspass_black, null)
        val textColor = if (isDarkMode) whiteColor else blackColor
        val backgroundColor = if (isDarkMode)
            ResourcesCompat.getColor(resources, R.color.swisspass_darkmode_background, null)
        else whiteColor
        val fingerPrintStatusColor = if (isDarkMode) whiteColor
        else ResourcesCompat.getColor(resources, R.color.swisspass_fingerprint_hint_color, null)

        val iconId = if (isDarkMode) R.drawable.ic_fingerprint_with_background_darkmode
        else R.drawable.ic_fingerprint_with_background_lightmode

        val fingerPrintIcon = ResourcesCompat.getDrawable(resources, iconId, null)

        binding.fingerprintIcon.setImageDrawable(fingerPrintIcon)
        binding.fingerprintDescription.setTextColor(textColor)
        binding.cancelButton.setTextColor(textColor)
        binding.fingerprintDialogLayout.setBackgroundColor(backgroundColor)
        binding.fingerprintStatus.setTextColor(fingerPrintStatusColor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        retainInstance = true

        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog)
        // requireArguments throws when no arguments were set, so the creator must supply a Bundle;
        // missing keys just give null.
        requestId = requireArguments().getString(REQUEST_ID)
        infoText = requireArguments().getString(SCREEN_LOCK_INFO_TEXT)

        // Any night mode other than yes or no leaves isDarkMode at false.
        when (resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> isDarkMode = false
            Configuration.UI_MODE_NIGHT_YES -> isDarkMode = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FingerprintDialogContainerBinding.inflate(inflater)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.setTitle(getString(R.string.sign_in))
        binding.cancelButton.setOnClickListener { cancel() }
        setColorMode()

        fingerprintManager = FingerprintManagerCompat.from(requireActivity())
        fingerprintUIHelperBuilder = SPCFingerprintUIHelperBuilder(fingerprintManager)

        fingerprintUIHelper = fingerprintUIHelperBuilder!!.build(
            binding.fingerprintIcon, binding.fingerprintStatus,
            this
        )
    }

    override fun onResume() {
        super.onResume()
        binding.fingerprintDescription.text = infoText
        fingerprintUIHelper.startListening(cryptoObject)
    }

    override fun onPause() {
        super.onPause()
        // Stopping here pairs with the start in onResume, so listening is active only while the
        // fragment is resumed.
        fingerprintUIHelper.stopListening()
    }

    private fun cancel() {
        // Cleared first so the dismissal that may follow the listener's handling isn't reported as
        // a second cancel.
        detectDismiss = false
        _binding?.progressbar?.visibility = View.VISIBLE
        fingerprintUIHelper.stopListening()
        fingerprintListener.onCancel(requestId)

    }

    /**
     * Unlike cancel and onError, this doesn't call stopListening; it only clears the flag before
     * reporting success.
     */
    override fun onAuthenticated() {
        detectDismiss = false
        fingerprintListener.onSuccess(requestId)
    }

    override fun onError(errMsgId: Int, errString: CharSequence?) {
        detectDismiss = false
        _binding?.progressbar?.visibility = View.VISIBLE
        fingerprintUIHelper.stopListening()
        fingerprintListener.onError(requestId, errMsgId, errString)
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (detectDismiss) {
            fingerprintUIHelper.stopListening()
            fingerprintListener.onCancel(requestId)
        }
    }
}
