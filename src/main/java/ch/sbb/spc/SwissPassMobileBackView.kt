/*
 * Renders the back side of the card. At construction it inflates its own layout, sets colours and
 * fonts on every child from the context's theme, and shows an info panel until the user confirms
 * it through a singleton flag. show then fills the photo, name, birthday, gender and number from
 * the supplied customer data. It shows the QR and barcode images only when the manager reports the
 * pass as available. Assign parent before calling show, because show reports the availability flag
 * to it and a null parent skips that call.
 */
package ch.sbb.spc

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import ch.sbb.spc.databinding.SwisspassmobileBackBinding
import ch.sbb.spc.extensions.getSwissPassTheme
import org.slf4j.LoggerFactory

class SwissPassMobileBackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Attaches the inflated layout directly to this frame, so the children are ready before the
     * init block styles them.
     */
    private val binding = SwisspassmobileBackBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Receives the view-pager callback at the end of show; it stays null until an owner sets it.
     */
    internal var parent: SwissPassMobileViewParent? = null

    init {
        val theme = context.getSwissPassTheme()

        binding.swisspassmobileBackFragmentContainer.setBackgroundColor(theme.backgroundColor)
        binding.firstname.setTextColor(theme.defaultColor)
        binding.lastname.setTextColor(theme.defaultColor)
        binding.birthdayGender.setTextColor(theme.defaultColor)
        binding.sNumber.setTextColor(theme.defaultColor)
        binding.infoFragmentContainer.setBackgroundColor(theme.backgroundColor)
        binding.infoBorder.background = theme.borderDrawable
        binding.infoIcon.setImageDrawable(theme.infoDrawable)
        binding.infoText.setTextColor(theme.defaultColor)
        binding.infoOk.setTextColor(theme.infoButtonColor)

        binding.firstname.typeface = theme.fontMedium
        binding.lastname.typeface = theme.fontMedium
        binding.sNumber.typeface = theme.fontLight
        binding.birthdayGender.typeface = theme.fontLight
        binding.infoText.typeface = theme.fontLight
        binding.infoOk.typeface = theme.fontLight

        // The panel is forced visible only while the flag is false; once accepted, later instances
        // leave it as the layout defines it. The click hides it and sets the flag, so views built
        // afterwards skip it.
        if (!SwissPassMobileManager.getInstance().isInfoDialogAccepted) {
            binding.infoFragmentContainer.visibility = VISIBLE
            binding.infoOk.setOnClickListener {
                binding.infoFragmentContainer.visibility = GONE
                SwissPassMobileManager.getInstance().isInfoDialogAccepted = true
            }
        }
    }

    @Suppress("LongMethod")
    internal fun show(customerData: CustomerData?) {
        // A null argument changes nothing on screen and also skips the parent callback.
        if (customerData != null) {
            val customerBitmap = customerData.customerBitmap
            if (customerBitmap != null) {
                val drawable = RoundedBitmapDrawableFactory.create(resources, customerBitmap)
                drawable.cornerRadius = resources.getDimension(R.dimen.customer_image_corner_radius)
                binding.customerImage.setImageDrawable(drawable)
            }

            val securityElement = customerData.securityElement
            if (securityElement != null) {
                binding.lastname.text = securityElement.customer?.lastname
                binding.firstname.text = securityElement.customer?.firstname
                binding.birthdayGender.text = String.format("%s %s", securityElement.customer?.birthday, securityElement.customer?.gender)
                binding.sNumber.text = securityElement.card?.sNumber
            }

            if (SwissPassMobileManager.getInstance().isSwissPassMobileAvailable(customerData.securityElement, customerData.virtualCardId)) {
                val qrCodeBitmap = customerData.sNumberQrBitmap
                if (qrCodeBitmap != null) {
                    binding.qrcodeImage.setImageBitmap(qrCodeBitmap)
                }

                val barcodeBitmap = customerData.barcodeBitmap
                if (barcodeBitmap != null) {
                    // Posted so scaling runs after layout, when the image view has its measured
                    // width and height. filter false means nearest-neighbour scaling, so the bar
                    // edges stay sharp.
                    binding.barcodeImage.post {
                        val bitmap = Bitmap.createScaledBitmap(barcodeBitmap, binding.barcodeImage.width, binding.barcodeImage.height, false)
                        binding.barcodeImage.setImageBitmap(bitmap)
                    }
                }
            }
            // Runs whether or not the codes were shown, and passes the data's own availability
            // flag rather than the manager's check.
            parent?.activateViewPager(customerData.swissPassAvailable)
            LOGGER.info("show back customer data")
        }
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(SwissPassMobileBackView::class.java)
    }
}
