/*
 * Renders the back of the card: the customer number, the grouped S-number, a barcode and an
 * S-number QR code, all styled from the context's theme at construction. show picks one of three
 * outcomes. It shows the codes, or a no-connection message when the pass is unavailable or an
 * update job starts. It shows an invalid message when no security element exists, which also
 * notifies a hosting SwissPassMobileListener. showError is the one place that hides the codes and
 * sets the error text.
 */
package ch.sbb.spc

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import ch.sbb.spc.databinding.SwisspassmobileCardBackBinding
import ch.sbb.spc.extensions.getSwissPassTheme
import org.slf4j.LoggerFactory

class SwissPassMobileCardBackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val binding = SwisspassmobileCardBackBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        val theme = context.getSwissPassTheme()

        binding.cardContent.setBackgroundColor(theme.backgroundColor)
        binding.cardQrcodeError.setBackgroundColor(theme.backgroundColor)
        binding.cardQrcodeError.setTextColor(theme.defaultColor)
        binding.sNumber.setTextColor(theme.defaultColor)
        binding.sNumber.typeface = theme.fontLight
        binding.customerNumber.setTextColor(theme.defaultColor)
        binding.customerNumber.typeface = theme.fontLight
    }

    internal fun show(customerData: CustomerData?) {
        // securityElement is read again below without a null check, relying on Kotlin's smart cast
        // from this test.
        if (customerData?.securityElement != null) {
            customerData.securityElement.customer?.let {
                binding.customerNumber.text = it.customerNumber
            }

            customerData.securityElement.card?.let {
                binding.sNumber.text = formatSNumber(it.sNumber)
            }

            if (SwissPassMobileManager.getInstance().isSwissPassMobileAvailable(customerData.securityElement, customerData.virtualCardId)) {
                val barcodeBitmap = customerData.barcodeBitmap
                // The barcode is made visible here, but showError, reached below when the QR path
                // starts a job, hides its container again.
                if (barcodeBitmap != null) {
                    binding.barcodeImage.setImageBitmap(barcodeBitmap)
                    binding.barcodeImageContainer.visibility = VISIBLE
                }

                val qrCodeBitmap = customerData.sNumberQrBitmap
                if (qrCodeBitmap != null) {
                    val jobStarted = SwissPassMobileUpdateNowJob.startIfExpired(
                        context,
                        SwissPassMobileTaskManager.settings,
                        customerData.securityElement,
                        false
                    )
                    // When the expiry check starts an update job, the stored QR is not shown and
                    // the no-connection message appears instead.
                    if (jobStarted) {
                        showError(false, true)
                    } else {
                        binding.cardQrcodeError.visibility = GONE
                        binding.qrcodeImage.visibility = VISIBLE
                        binding.qrcodeImage.setImageBitmap(qrCodeBitmap)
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
     * Format the S-Number into groups of 3 characters.
     *
     * @return The S-Number in the grouped format
     */
    fun formatSNumber(sNumber: String): String {
        // Groups from the left, so only the last group can be shorter: "123456789" gives
        // "123-456-789", and "12345" gives "123-45".
        return sNumber.chunked(3).joinToString("-")
    }

    /**
     * invalid takes precedence over expired; with both false the error is hidden again while the
     * QR and barcode stay hidden.
     */
    private fun showError(invalid: Boolean, expired: Boolean) {
        binding.qrcodeImage.visibility = GONE
        binding.cardQrcodeError.visibility = VISIBLE
        binding.barcodeImageContainer.visibility = GONE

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
        private val LOGGER = LoggerFactory.getLogger(SwissPassMobileCardBackView::class.java)
    }
}
