/*
 * Gson maps ausweisId to sNumber and ausstellungsDatum to an Int date.
 */
package ch.sbb.spc

import com.google.gson.annotations.SerializedName

data class SwissPassMobileDataCard(
        @SerializedName("ausweisId") val sNumber: String,
        @SerializedName("ausstellungsDatum") val date: Int)
