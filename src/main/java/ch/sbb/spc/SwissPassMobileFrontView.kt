/*
 * Custom FrameLayout that draws the front of a card: a photo, personal fields, and either a QR
 * code or an error text. init styles colors and fonts once from getSwissPassTheme. show fills the
 * views from CustomerData and checks availability through SwissPassMobileManager. It then asks
 * SwissPassMobileUpdateNowJob whether the data has expired, and failures go to showError, which
 * swaps the QR image for the error text. After each non-null call, the optional parent is told
 * whether to enable its pager.
 */
package ch.sbb.spc

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import ch.sbb.spc.databinding.SwisspassmobileFrontBinding
import ch.sbb.spc.extensions.getSwissPassTheme

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SwissPassMobileFrontView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(SwissPassMobileFrontView::class.java)
    }

    private val binding = SwisspassmobileFrontBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * When this is null, show skips the pager step.
     */
    internal var parent: SwissPassMobileViewParent? = null

    init {
        with(context.getSwissPassTheme()) {
            binding.swisspassmobileFrontFragmentContainer.setBackgroundColor(backgroundColor)
            binding.firstname.setTextColor(defaultColor)
            binding.lastname.setTextColor(defaultColor)
            binding.birthdayGender.setTextColor(defaultColor)
            binding.baseCardNumber.setTextColor(defaultColor)
            binding.customerNumber.setTextColor(defaultColor)

            binding.firstname.typeface = fontMedium
            binding.lastname.typeface = fontMedium
            binding.qrcodeError.typeface = fontMedium

            binding.customerNumber.typeface = fontLight
            binding.baseCardNumber.typeface = fontLight
            binding.birthdayGender.typeface = fontLight
        }
    }

    /**
     * A null argument does nothing. Each part is skipped on its own when its source is null, and
     * those views keep their earlier content; for example, with no customerBitmap the previous
     * image stays.
     */
    internal fun show(c: CustomerData?) {
        c?.let { customerData ->

            customerData.customerBitmap?.let {
                val rounded = RoundedBitmapDrawableFactory.create(resources, it)
                rounded.cornerRadius = resources.getDimension(R.dimen.customer_image_corner_radius)
                binding.customerImage.setImageDrawable(rounded)
            }

            customerData.securityElement?.customer?.let {
                binding.lastname.text = it.lastname
                binding.firstname.text = it.firstname
                binding.birthdayGender.text = String.format("%s %s", it.birthday, it.gender)
                binding.baseCardNumber.text = it.baseCardNumber
                binding.customerNumber.text = it.customerNumber
            }

            // If availability passes but qrBitmap is null, neither the QR view nor the error view
            // is changed, so both keep their previous visibility.
            if (SwissPassMobileManager.getInstance().isSwissPassMobileAvailable(customerData.securityElement, customerData.virtualCardId)) {
                // A true result from startIfExpired shows the no-connection message instead of the
                // QR code. A false result shows the bitmap and hides the error.
                customerData.qrBitmap?.let { qrBitmap ->
                    if (SwissPassMobileUpdateNowJob.startIfExpired(
                            context, SwissPassMobileTaskManager.settings, customerData.securityElement, false
                        )
                    ) {
                        showError(expired = true, invalid = false)
                    } else {
                        binding.qrcodeError.visibility = View.GONE
                        binding.qrcode.visibility = View.VISIBLE
                        binding.qrcode.setImageBitmap(qrBitmap)
                    }
                }
            } else {
                showError(expired = false, invalid = true)
            }

            // This runs after every non-null show, whatever the QR outcome was, and passes
            // swissPassAvailable.
            parent?.activateViewPager(customerData.swissPassAvailable)

            LOGGER.info("show front customer data")
        }
    }

    /**
     * invalid wins over expired. invalid sets the invalid text and, if the context implements
     * SwissPassMobileListener, calls onSwisspassInvalid. expired alone sets the no-connection
     * text. If neither is set, both the QR view and the error view end up hidden.
     */
    private fun showError(expired: Boolean, invalid: Boolean) {
        binding.qrcode.visibility = View.GONE
        binding.qrcodeError.visibility = View.VISIBLE
        if (invalid) {
            binding.qrcodeError.setText(R.string.error_spm_update_invalid)
            (context as? SwissPassMobileListener)?.onSwisspassInvalid()
        } else {
            if (expired) {
                binding.qrcodeError.setText(R.string.error_spm_update_no_connection)
            } else {
                binding.qrcodeError.visibility = View.GONE
            }
        }
    }
}
