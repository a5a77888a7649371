/*
 * Renders the front of the card: the rounded customer photo and the main QR code, with the error
 * text styled from the theme at construction. show follows the same three outcomes as the back
 * view: QR shown, a no-connection message, or an invalid message that notifies a hosting
 * SwissPassMobileListener. It reads qrBitmap rather than the S-number QR. Every error path hides
 * the photo as well, even if show had just made it visible.
 */
package ch.sbb.spc

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import ch.sbb.spc.databinding.SwisspassmobileCardFrontBinding
import ch.sbb.spc.extensions.getSwissPassTheme
import org.slf4j.LoggerFactory

class SwissPassMobileCardFrontView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val binding = SwisspassmobileCardFrontBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        val theme = context.getSwissPassTheme()
        binding.cardContent.setBackgroundColor(theme.backgroundColor)
        binding.cardQrcodeError.setBackgroundColor(theme.backgroundColor)
        binding.cardQrcodeError.setTextColor(theme.defaultColor)
    }

    internal fun show(customerData: CustomerData?) {
        // A null customerData and a missing security element both lead to the invalid message.
        if (customerData?.securityElement != null) {
            val customerBitmap = customerData.customerBitmap
            if (customerBitmap != null) {
                val drawable = RoundedBitmapDrawableFactory.create(resources, customerBitmap)
                drawable.cornerRadius = resources.getDimension(R.dimen.customer_image_corner_radius)
                binding.cardCustomerImage.setImageDrawable(drawable)
                binding.cardCustomerImage.visibility = VISIBLE
            }
            if (SwissPassMobileManager.getInstance().isSwissPassMobileAvailable(customerData.securityElement, customerData.virtualCardId)) {
                val qrCodeBitmap = customerData.qrBitmap
                if (qrCodeBitmap != null) {
                    val jobStarted = SwissPassMobileUpdateNowJob.startIfExpired(
                        context,
                        SwissPassMobileTaskManager.settings,
                        customerData.securityElement,
                        false
                    )
                    // When the expiry check starts an update job, the stored QR is withheld and
                    // the no-connection message is shown instead.
                    if (jobStarted) {
                        showError(false, true)
                    } else {
                        binding.cardQrcodeError.visibility = GONE
                        binding.cardQrcode.visibility = VISIBLE
                        binding.cardQrcode.setImageBitmap(qrCodeBitmap)
                    }
                }
            } else {
                showError(false, true)
            }
            LOGGER.info("show front customer data")
        } else {
            showError(true, false)
        }
    }

    /**
     * Hides the QR, shows the error view and hides the photo. The invalid branch also calls back a
     * context implementing SwissPassMobileListener, while both flags false leaves the error
     * hidden.
     */
    private fun showError(invalid: Boolean, expired: Boolean) {
        binding.cardQrcode.visibility = GONE
        binding.cardQrcodeError.visibility = VISIBLE
        binding.cardCustomerImage.visibility = GONE

        if (invalid) {
            binding.cardQrcodeError.setText(R.string.error_spm_update_invalid)
            (context as? SwissPassMobileListener)?.onSwisspassInvalid()
        } else if (expired) {
            binding.cardQrcodeError.setText(R.string.error_spm_update_no_connection)
        } else {
            binding.cardQrcodeError.visibility = GONE
        }
    }
    companion object {
        private val LOGGER = LoggerFactory.getLogger(SwissPassMobileCardFrontView::class.java)
    }
}
