package ch.sbb.spc

import com.google.gson.annotations.SerializedName

/**
 * Represents a carrier ID.
 *
 * @property id The ID of the carrier.
 */
data class CarrierId(
    @SerializedName("carrierId")
    val id: String? = null
)
