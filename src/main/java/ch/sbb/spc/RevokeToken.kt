package ch.sbb.spc

import android.net.Uri
import ch.sbb.spc.extensions.ContinuationCallback
import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Revokes a refresh token. A failed revocation call is only logged.
 * @param token refresh token string to revoke.
 */
internal suspend fun revokeToken(token: String, settings: Settings, discoveryData: DiscoveryRepository.DiscoveryData) {
    // The query is never null here because three parameters were just appended; it is sent
    // form-encoded. A null media type means the body declares no content type.
    val requestBody = Uri.Builder().appendQueryParameter("token", token)
        .appendQueryParameter("token_type_hint", "refresh_token")
        .appendQueryParameter("client_id", settings.clientId).build()
        .encodedQuery!!.toRequestBody(null)
    val request =
        okhttp3.Request.Builder().url(discoveryData.revocationEndpoint).post(requestBody).build()
    try {
        val call = OAuthManager.httpClient.newCall(request)
        // Suspends until the enqueued call reports back. The same callback is also registered as
        // the cancellation handler of the coroutine.
        val response = suspendCancellableCoroutine<okhttp3.Response> { continuation ->
            val callback = ContinuationCallback(call, continuation)
            call.enqueue(callback)
            continuation.invokeOnCancellation(callback)
        }
        // The status code is only logged, so a non-success response still ends normally.
        OAuthManager.LOGGER.info("Revocation call finished with statusCode=${response.code}")
        response.close()
    } catch (e: IOException) {
        OAuthManager.LOGGER.info("Revocation call failed with exception", e)
    }
}
