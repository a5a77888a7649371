/*
 * Reads the claims of an OpenID Connect ID token from the dot-separated token string and checks
 * some of them against the expected client and issuer. The token is split on '.', the selected
 * segment is decoded from URL-safe Base64 into a string, and Gson maps the payload JSON onto JWT.
 * validate accepts a parsed JWT only when its issuer, audience and expiry all pass. Each check
 * logs a warning when it fails.
 */
package ch.sbb.spc

import android.util.Base64
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.io.UnsupportedEncodingException
import java.util.Date
import kotlin.jvm.JvmStatic
import org.slf4j.LoggerFactory

// Claims of an OpenID Connect ID token
data class JWT(
        @SerializedName("sub")
        val sub: String?      = null,
        @SerializedName("aud")
        val aud: ArrayString  = ArrayString(emptyList()),
        @SerializedName("auth_time")
        val authTime: Long?   = null,
        @SerializedName("iss")
        val iss: String?      = null,
        @SerializedName("exp")
        val exp: Long?        = null,
        @SerializedName("iat")
        val iat: Long?        = null,

        @SerializedName("sn")
        val sn: String?       = null,
        @SerializedName("givenname")
        val givenname: String?= null,

        @SerializedName("authenEmail")
        val authenEmail: String? = null,
        @SerializedName("birthdate")
        val birthdate: Date?  = null,


        @SerializedName("azp")
        val azp: String?      = null,
        @SerializedName("ial")
        val identityAssuranceLevel: IAL?  = null
) {
    companion object {
        /**
         * The registered ArrayStringDeserializer handles ArrayString fields such as aud, and the
         * date format applies to Date fields such as birthdate.
         */
        private val gson = GsonBuilder()
                .registerTypeAdapter(ArrayString::class.java, ArrayStringDeserializer())
                .setDateFormat("yyyy-MM-dd")
                .create()
        private val LOGGER = LoggerFactory.getLogger(JWT::class.java)

        @JvmStatic
        fun getHeader(base64EncodedToken: String?): String {
            // A null or empty token gives an empty string, which newJWT turns into null.
            if (base64EncodedToken.isNullOrEmpty()) return ""

            // The first segment is the header and the second is the payload.
            val parts = base64EncodedToken.split('.')
            return base64Decode(parts[0])
        }

        @JvmStatic
        fun getPayload(base64EncodedToken: String?): String {
            if (base64EncodedToken.isNullOrEmpty()) return ""

            val parts = base64EncodedToken.split('.')
            return base64Decode(parts[1])
        }

        @JvmStatic
        fun newJWT(base64EncodedToken: String?): JWT? {
            val payload = getPayload(base64EncodedToken)
            if (payload.isNotEmpty()) {
                try {
                    // Malformed JSON yields null; exceptions other than JsonSyntaxException
                    // propagate to the caller.
                    return gson.fromJson(payload, JWT::class.java)
                } catch (e: JsonSyntaxException) {
                }
            }
            return null
        }

        private fun base64Decode(strEncoded: String): String {
            // URL_SAFE decodes the '-' and '_' alphabet used in token segments.
            val bytes = Base64.decode(strEncoded, Base64.URL_SAFE)
            return try {
                // The bytes are turned into text with the platform default charset.
                String(bytes)
            } catch (e: UnsupportedEncodingException) {
                ""
            }
        }

        fun validate(token: JWT, clientId: String, issuer: String): Boolean {
            // Checks run issuer, then audience, then expiry and stop at the first failure, so only
            // one warning is logged.
            return validateIssuer(token, issuer) && validateAudience(token, clientId) && validateExpiration(token)
        }

        private fun validateIssuer(token: JWT, issuer: String): Boolean {
            val res = token.iss != null && token.iss == issuer
            if(!res) LOGGER.warn("Issuer validation failed")
            return res
        }

        private fun validateAudience(token: JWT, clientId: String): Boolean {
            var res = false
            // Passes if any audience equals clientId; an empty aud list fails.
            for(a in token.aud.values) {
                if(a == clientId) res = true
            }
            // With several audiences, azp must also equal clientId. For example, aud [x, y],
            // clientId x and azp null gives false.
            if(token.aud.values.size > 1) {
                res = res && token.azp == clientId
            }
            if(!res) LOGGER.warn("Audience validation failed")
            return res
        }

        private fun validateExpiration(token: JWT): Boolean {
            // Seconds since the epoch, the unit of exp; the comparison is strict, so exp equal to
            // now fails.
            val now = System.currentTimeMillis()/1000
            val res = token.exp != null && token.exp > now
            if(!res) LOGGER.warn("Expiration validation failed")
            return res
        }
    }
}
