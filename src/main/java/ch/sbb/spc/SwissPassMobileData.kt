/*
 * Gson maps the JSON keys to six non-null string properties: a person's name, birthday and gender,
 * plus card and customer numbers.
 */
package ch.sbb.spc

import com.google.gson.annotations.SerializedName

data class SwissPassMobileData(
    @SerializedName("lastname") val lastname: String,
    @SerializedName("firstname") val firstname: String,
    @SerializedName("birthday") val birthday: String,
    @SerializedName("gender") val gender: String,
    @SerializedName("baseCardNumber") val baseCardNumber: String,
    @SerializedName("customerNumber") val customerNumber: String
)
