package ch.sbb.spc

import com.google.gson.annotations.SerializedName

/**
 * Access token representation as per OAuth2.
 *
 * @param accessToken access token
 * @param tokenType type of token
 * @param expiresInSeconds expiry time of the access token in seconds
 * @param refreshToken refresh token
 * @param scope scopes on this token
 * @param timestampMillis time stamp in milliseconds at which this token was acquired
 * @param idToken ID token
 */
data class Token(
    @SerializedName("access_token") val accessToken: String? = "",
    @SerializedName("token_type") val tokenType: String? = "",
    @SerializedName("expires_in") val expiresInSeconds: Long? = 0L,
    @SerializedName("refresh_token") val refreshToken: String? = "",
    @SerializedName("scope") val scope: String? = "",
    @SerializedName("timestamp") val timestampMillis: Long? = System.currentTimeMillis(),
    @SerializedName("id_token") val idToken: String? = ""
)
