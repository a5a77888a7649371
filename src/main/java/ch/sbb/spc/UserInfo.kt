/*
 * Holds a user profile that Gson builds from JSON whose keys differ from the Kotlin property
 * names, with each key mapped through SerializedName. The two date fields stay private raw
 * strings. They are reached only through getters that parse them again on every call and return
 * null when the value is missing or does not match its pattern. Whether the account is linked with
 * a card is worked out from ckmNumber and is not stored.
 */
package ch.sbb.spc

import com.google.gson.annotations.SerializedName
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * User profile data as deserialized by Gson
 */
data class UserInfo(
        @SerializedName("givenname")
        val firstName: String?,
        @SerializedName("sn")
        val lastName: String?,
        @SerializedName("gender")
        val gender: UserInfoGender?,
        @SerializedName("contactEmail")
        val contactEmail: String?,
        @SerializedName("salutation")
        val salutation: String?,
        @SerializedName("birthdate")
        private val birthdate: String?,
        @SerializedName("street")
        val street: String?,
        @SerializedName("postalCode")
        val zipcode: String?,
        @SerializedName("l")
        val town: String? = null,
        @SerializedName("c")
        val country: String? = null,
        @SerializedName("tkid")
        val tkid: String? = null,
        @SerializedName("displayLanguage")
        val displayLanguage: String? = null,
        @SerializedName("title")
        val title: String?,
        @SerializedName("careOf")
        val careOf: String? = null,
        @SerializedName("postbox")
        val postbox: String? = null,
        @SerializedName("ckmNumber")
        val ckmNumber: String? = null,
        @SerializedName("roles")
        val roles: MutableList<String>? = null,
        @SerializedName("authenEmail")
        val authenEmail: String? = null,
        @SerializedName("sub")
        val userID: String? = null,
        @SerializedName("mobile")
        val mobile: String? = null,
        @SerializedName("lastDataUpdate")
        private val lastDataUpdate: String? = null,
        @SerializedName("contactLandlinePhoneNumber")
        val contactLandlinePhoneNumber: String? = null,
        @SerializedName("contactMobilePhoneNumber")
        val contactMobilePhoneNumber: String? = null,
        @SerializedName("ial")
        val identityAssuranceLevel: IAL? = null
) {

    fun getAccountIsLinkedWithCard(): Boolean {
        // Only a present, non-empty ckmNumber gives true, so both null and "" give false.
        return ckmNumber?.isNotEmpty() ?: false
    }

    fun getBirthdate(): Date? {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads, and Locale.US makes parsing independent of the device locale.
        val dateFormat = SimpleDateFormat(BIRTHDATE_FORMAT_STRING, Locale.US)
        val birthdate = this.birthdate ?: return null
        return try {
            // The formatter is lenient and ignores trailing text, so a month of 13 rolls into the
            // next year and a value with a time suffix still parses to its date part.
            dateFormat.parse(birthdate)
        } catch (e: ParseException) {
            null
        }
    }

    /** @return the date of the last data update */
    fun getLastDataUpdate(): Date? {
        // The time is read in the device's default time zone, because no zone is set on the
        // formatter.
        val dateFormat = SimpleDateFormat(LAST_DATA_UPDATE_FORMAT_STRING, Locale.US)
        val lastDataUpdate = this.lastDataUpdate ?: return null
        return try {
            // The time part is required, so a value holding only a date throws ParseException and
            // this getter returns null.
            dateFormat.parse(lastDataUpdate)
        } catch (e: ParseException) {
            null
        }
    }

    companion object {

        private const val LAST_DATA_UPDATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss"
        private const val BIRTHDATE_FORMAT_STRING = "yyyy-MM-dd"
    }
}
