package ch.sbb.spc

import com.google.gson.annotations.SerializedName
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.slf4j.LoggerFactory

data class SwissPassMobileSecurityElement(
    @SerializedName("token")
    val token: String? = null,
    @SerializedName("tokenValidity")
    private val tokenValidity: String? = null,
    @SerializedName("barcodeRenewalIntervalSeconds")
    val barcodeRenewalIntervalSeconds: Int = 0,
    @SerializedName("photo")
    internal var photo: SwissPassMobileImage? = null,
    @SerializedName("customer")
    val customer: SwissPassMobileData? = null,
    @SerializedName("card")
    internal var card: SwissPassMobileDataCard? = null,
    val timestamp: Long = System.currentTimeMillis()
) {

    // Falls back to the epoch when the validity is missing or cannot be parsed.
    fun getTokenValidity(): Date =
        if (tokenValidity != null && !tokenValidity.isEmpty()) {
            try {
                // A new formatter is built on every call because SimpleDateFormat is not
                // thread-safe. The quoted 'Z' is matched as a literal character, so the zone is
                // set to UTC.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                sdf.parse(tokenValidity)
            } catch (e: ParseException) {
                LOGGER.error(
                    "SwissPassMobile date parising failed message: ${e.message} cause: ${e.cause}"
                )
                Date(0)
            }
        } else {
            Date(0)
        }

    /**
     * Keeps tokenValidity, the renewal interval, timestamp and only the photo's id. Drops the
     * token, customer and card. Photo is never null afterwards, even when the original had none;
     * its photoId is then null.
     */
    fun copyOnlyMetadata(): SwissPassMobileSecurityElement {
        return copy(
            photo = SwissPassMobileImage(photoId = photo?.photoId),
            token = null,
            barcodeRenewalIntervalSeconds = barcodeRenewalIntervalSeconds,
            customer = null,
            card = null,
            timestamp = timestamp
        )
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(SwissPassMobileSecurityElement::class.java)
    }
}
