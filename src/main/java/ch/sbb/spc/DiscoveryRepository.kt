/*
 * Obtains OIDC discovery metadata for the login host and keeps it both in memory and in the
 * TokenStore with a seven-day expiry. getOrFetchDiscovery decides whether a fetch is needed and
 * calls fetchDiscovery, which bridges an OkHttp call into a coroutine. It stamps a fresh result
 * with an expiry and saves it, or falls back to the stored entry when nothing is held in memory.
 * Every returned value first passes DiscoveryData.validate against the login host.
 */
package ch.sbb.spc

import ch.sbb.spc.extensions.ContinuationCallback
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import org.slf4j.LoggerFactory
import java.util.Calendar
import java.util.Date

class DiscoveryRepository(
    private val client: OkHttpClient,
    private val gson: Gson,
    private val store: TokenStore
) {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(DiscoveryRepository::class.java)
    }

    /**
     * Shared across calls; null until a fetch succeeds or a stored entry is adopted, and it is
     * never reset afterwards.
     */
    private var discoveryData: DiscoveryDataPersistence? = null

    data class DiscoveryData(
        @SerializedName("authorization_endpoint")
        val authorizationEndpoint: String,
        @SerializedName("token_endpoint")
        val tokenEndpoint: String,
        @SerializedName("userinfo_endpoint")
        val userinfoEndpoint: String,
        @SerializedName("introspection_endpoint")
        val introspectionEndpoint: String?,
        @SerializedName("revocation_endpoint")
        val revocationEndpoint: String,
        @SerializedName("issuer")
        val issuer: String,
        @SerializedName("jwks_uri")
        val jwksUri: String,
        @SerializedName("scopes_supported")
        val scopesSupported: List<String>,
        @SerializedName("response_types_supported")
        val responseTypesSupported: List<String>,
        @SerializedName("response_modes_supported")
        val responseModesSupported: List<String>?,
        @SerializedName("grant_types_supported")
        val grantTypesSupported: List<String>,
        @SerializedName("code_challenge_methods_supported")
        val codeChallengeMethodsSupported: List<String>,
        @SerializedName("token_endpoint_auth_methods_supported")
        val tokenEndpointAuthMethodsSupported: List<String>,
        @SerializedName("introspection_endpoint_auth_methods_supported")
        val introspectionEndpointAuthMethodsSupported: List<String>?,
        @SerializedName("ui_locales_supported")
        val uiLocalesSupported: List<String>?,
        @SerializedName("subject_types_supported")
        val subjectTypesSupported: List<String>,
        @SerializedName("id_token_signing_alg_values_supported")
        val idTokenSigningAlgValuesSupported: List<String>,
        @SerializedName("claim_types_supported")
        val claimTypesSupported: List<String>?,
        @SerializedName("claims_supported")
        val claimsSupported: List<String>?,
        @SerializedName("request_uri_parameter_supported")
        val requestUriParameterSupported: Boolean?
    ) {
        // Host checks are substring tests, so the host may appear anywhere in each URL; the
        // introspection endpoint and the nullable lists are not checked at all.
        @Throws(InvalidDiscoveryDataException::class)
        internal fun validate(host: String) {
            if (issuer.contains(host) == false || authorizationEndpoint.contains(host) == false || tokenEndpoint.contains(
                    host
                ) == false ||
                userinfoEndpoint.contains(host) == false || revocationEndpoint.contains(host) == false
            ) {
                throw InvalidDiscoveryDataException()
            }
            if (scopesSupported.contains("openid") == false || responseTypesSupported.contains("code") == false) {
                throw InvalidDiscoveryDataException()
            }
            if (grantTypesSupported.contains("authorization_code") == false) {
                throw InvalidDiscoveryDataException()
            }
            if (codeChallengeMethodsSupported.contains("S256") == false || tokenEndpointAuthMethodsSupported.contains("none") == false) {
                throw InvalidDiscoveryDataException()
            }
        }
    }

    /**
     * getOrFetchDiscovery treats an entry as current while validUntil is after the present time.
     */
    data class DiscoveryDataPersistence(
        val data: DiscoveryData,
        val validUntil: Date
    )

    /**
     * code carries the HTTP status of a non-success reply; it stays null for transport, parsing or
     * wrapped failures.
     */
    class DiscoveryFetchException(
        val code: Int? = null, message: String? = null,
        cause: Throwable? = null
    ) : Exception(message, cause)

    class DiscoveryLoadException(cause: Throwable) : Exception(
        "cannot load discovery data from token store", cause
    )

    class InvalidDiscoveryDataException : Exception("loaded discovery data is not valid")

    @Throws(DiscoveryFetchException::class)
    private suspend fun fetchDiscovery(url: String): DiscoveryData {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = client.newCall(request)
        try {
            // Suspends until ContinuationCallback resumes the continuation; invokeOnCancellation
            // hands coroutine cancellation to the same callback object.
            val response = suspendCancellableCoroutine<Response> { cont ->
                val callback = ContinuationCallback(call, cont)
                call.enqueue(callback)
                cont.invokeOnCancellation(callback)
            }
            if (!response.isSuccessful) {
                response.close()
                throw DiscoveryFetchException(code = response.code, message = response.message)
            }
            // A null body throws here and, like any parse error, is caught below and wrapped.
            val jsonReader = response.body!!.charStream()
            val discoveryData = gson.fromJson(jsonReader, DiscoveryData::class.java)
            jsonReader.closeQuietly()
            return discoveryData
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LOGGER.error("failed to get discovery", e)
            // This also catches the DiscoveryFetchException thrown for a non-success status, so
            // the status code survives only in the cause.
            throw DiscoveryFetchException(cause = e, message = "fetching discovery data failed")
        }
    }

    @Throws(InvalidDiscoveryDataException::class, DiscoveryLoadException::class)
    suspend fun getOrFetchDiscovery(settings: Settings, forceDiscoveryRefresh: Boolean): DiscoveryData {
        val isInMemoryDiscoveryValid =
            discoveryData != null && discoveryData!!.validUntil.after(Calendar.getInstance().time)
        // The store is read on every call, even when the in-memory entry is current.
        val persistedDiscoveryData: DiscoveryDataPersistence? = store.loadDiscovery()
        // refresh when the in-memory data is stale or the stored data has expired
        val shouldFetch = !isInMemoryDiscoveryValid || persistedDiscoveryData?.validUntil?.before(
            Calendar.getInstance().time
        ) == true
        LOGGER.debug("discovering OIDC...")
        if (forceDiscoveryRefresh || shouldFetch) {
            try {
                LOGGER.info("Fetching new discovery data...")
                val newData = fetchDiscovery(settings.discoveryUrl)
                val futureCalendar = Calendar.getInstance()
                // A fetch on the 1st of a month yields an entry valid until the 8th.
                futureCalendar.add(Calendar.DAY_OF_MONTH, 7)
                val validUntil = futureCalendar.time
                discoveryData = DiscoveryDataPersistence(newData, validUntil)
                store.storeDiscovery(discoveryData!!)
            } catch (e: DiscoveryFetchException) {
                LOGGER.error("discovering OIDC failed, falling back to stored", e)
            }
        }
        // The stored entry is adopted regardless of its expiry; when it is null, the !! throws and
        // the error is wrapped as DiscoveryLoadException.
        if (discoveryData == null) {
            try {
                discoveryData = persistedDiscoveryData!!
            } catch (e: Exception) {
                throw DiscoveryLoadException(e)
            }
        }
        // Runs for cached entries too. A failure leaves discoveryData set, so later calls keep
        // validating the same entry until a fetch replaces it.
        discoveryData!!.data.validate(settings.hostLogin)
        return discoveryData!!.data
    }
}
