/*
 * Drives an OAuth 2.0 authorization-code login with a PKCE verifier and keeps the resulting tokens
 * in a TokenStore, which every public method reads through getTokenFromStore. Interactive flows
 * (login, register, account pages, reauthentication) build a URL, open it through
 * ActivityResultObserver in a Custom Tab or an error screen, await the result, and route it
 * through getResponse to the matching process* method. Network calls turn OkHttp enqueue callbacks
 * into suspending calls with suspendCancellableCoroutine, then map status codes and exceptions to
 * numeric error codes in the response objects. init must run before any other call, because store,
 * httpClient and the discovery repository are only set there, and executeAuthorizeRequest must
 * precede executeGetTokenRequest because they share codeVerifier.
 */
package ch.sbb.spc

import android.content.Context
import android.net.Uri
import android.os.Build
import ch.sbb.spc.extensions.ContinuationCallback
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory

/**
 * Process-wide singleton, so the stored token, the PKCE verifier and both mutexes are shared by
 * every caller in the app.
 */
object OAuthManager {
    /**
     * Holds the application context taken in init, and stays null until init runs, so methods that
     * use context!! throw before then.
     */
    private var context: Context? = null
    /**
     * Null until init; most methods dereference it with !!, while storeSubject, loadSubject and
     * clearLegacySettings use ?. and return null instead.
     */
    private var store: TokenStore? = null

    /**
     * PKCE verifier written by executeAuthorizeRequest and read by executeGetTokenRequest; a
     * second authorize request started before the first code is exchanged replaces it, so the
     * earlier code is then exchanged with the newer verifier.
     */
    private var codeVerifier = ""

    /**
     * Set only by init; any network call before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var httpClient: OkHttpClient
    private val gson = Gson()

    private const val TOKEN_TYPE_HINT = "token_type_hint"
    private const val TOKEN = "token"
    private const val LOGIN = "login"
    private const val REDIRECT_URI = "redirect_uri"
    private const val RESPONSE_TYPE = "response_type"
    private const val GRANT_TYPE = "grant_type"
    private const val REFRESH_TOKEN = "refresh_token"
    private const val AUTHORIZATION_CODE = "authorization_code"
    private const val CODE_VERIFIER = "code_verifier"

    private const val CLIENT_ID = "client_id"
    private const val SCOPE = "scope"
    private const val PROMPT = "prompt"
    /**
     * Public so code outside this object can use the same key names.
     */
    const val REGISTER = "register"
    const val REAUTHENTICATE = "reauthenticate"
    const val STATE = "state"
    private const val PROVIDER = "provider"
    private const val PARAM = "param"
    private const val OS = "WT.i_os"
    private const val APPVERSION = "WT.i_appversion"
    private const val OSVERSION = "WT.i_osversion"
    private const val LANG = "lang"
    private const val AUTHORIZATION = "Authorization"
    private const val BEARER = "Bearer"

    private const val CODE_CHALLENGE = "code_challenge"
    private const val CODE_CHALLENGE_METHOD = "code_challenge_method"

    /**
     * Safety margin subtracted from the token lifetime, so an access token counts as expired 30
     * seconds before its nominal end.
     */
    private const val ACCESS_TOKEN_VALID_MARGIN_MILLISEC: Long = 30000
    private const val ROOTED_PARAM = "rooted"
    private const val VERSION_PARAM = "vSDK"

    /**
     * Public keys shared with the code that reads redirect and activity results.
     */
    const val CLOSE = "close"
    const val CODE = "code"
    const val ERROR = "error"

    internal val LOGGER = LoggerFactory.getLogger(OAuthManager::class.java)
    /**
     * Serializes getDiscoveryData so concurrent callers do not load discovery data in parallel.
     */
    private val discoveryMutex: Mutex = Mutex()
    private lateinit var discoveryRepository: DiscoveryRepository
    /**
     * Serializes token() so two callers that both find an expired token do not send two refresh
     * requests with the same refresh token.
     */
    private val tokenMutex: Mutex = Mutex()

    /**
     * Convenience entry point that builds a default OkHttp client with 60-second read and write
     * timeouts and delegates to the three-argument init.
     */
    fun init(
        context: Context,
        keyStoreAlias: String?
    ) {
        val client = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        init(context, keyStoreAlias, client)
        // The repository is built from the httpClient field and the store that the delegate call
        // has just set, so it must come after that call.
        discoveryRepository = DiscoveryRepository(
            httpClient,
            GsonBuilder().create(),
            store!!
        )
    }

    /**
     * Full initialization; keyStoreAlias is declared nullable but is dereferenced with !!, so
     * passing null throws NullPointerException here.
     */
    fun init(
        context: Context,
        keyStoreAlias: String?,
        httpClient: OkHttpClient
    ) {
        LOGGER.info("initialize")
        // Keeps the application context rather than the passed one, so the singleton does not hold
        // on to an Activity.
        this.context = context.applicationContext
        store = TokenStore(context, keyStoreAlias!!)
        // Uses the field set one line earlier, so these two steps must stay in this order.
        CustomTabBrowserHelper.initCustomTab(this.context!!)
        this.httpClient = httpClient
        discoveryRepository = DiscoveryRepository(
            httpClient,
            GsonBuilder().create(),
            store!!
        )
    }

    /**
     * Gives callers the stored token's metadata with accessToken and refreshToken blanked to empty
     * strings, so secrets do not leave this object; refreshToken relies on the idToken surviving
     * this copy.
     */
    fun getCurrentToken(): Token? {
        return getTokenFromStore()?.copy(
            accessToken = "",
            refreshToken = ""
        )
    }

    /**
     * Returns discovery data wrapped in a response instead of throwing: both repository exception
     * types become errorCode 40009, while any other exception propagates to the caller.
     */
    internal suspend fun getDiscoveryData(
        settings: Settings,
        forceDiscoveryRefresh: Boolean = false
    ): DiscoveryDataResponse {
        LOGGER.info("Getting discovery data on Thread ${Thread.currentThread().name}")
        // Only one caller at a time runs the repository lookup; the others suspend here until the
        // lock is released.
        discoveryMutex.withLock {
            return try {
                // forceDiscoveryRefresh is passed straight through, so the repository decides
                // whether cached data is used.
                val discoveryData = discoveryRepository.getOrFetchDiscovery(settings, forceDiscoveryRefresh)
                DiscoveryDataResponse(discoveryData = discoveryData)
            } catch (e: DiscoveryRepository.DiscoveryLoadException) {
                DiscoveryDataResponse(
                    errorCode = 40009,
                    developerErrorMessage = e.message
                )
            } catch (e: DiscoveryRepository.InvalidDiscoveryDataException) {
                // The exception message is replaced by a fixed text here, unlike the load failure,
                // which forwards e.message.
                DiscoveryDataResponse(
                    errorCode = 40009,
                    developerErrorMessage = "Configuration validation failed"
                )
            } finally {
                // Runs on success and on both mapped failures, so each call logs a finish entry.
                LOGGER.info("Received discovery data on Thread ${Thread.currentThread().name}")
            }
        }
    }

    /**
     * Refuses to register while a refresh token is stored; a token holding only an access token
     * does not block registration.
     */
    suspend fun register(request: Request): Response {
        LOGGER.info("register")
        val currentToken = getTokenFromStore()
        if (currentToken != null && !currentToken.refreshToken.isNullOrEmpty()) {
            return SimpleResponse(
                errorCode = 20004,
                developerErrorMessage = "Request cannot be processed while user is logged in"
            )
        }
        return executeRegisterRequest(request)
    }

    /**
     * The register URL, with provider, request id, language, app version code and OS release
     * appended, is nested as the Location parameter of the logout URL, so the tab opens logoutUrl
     * with the register address as its target.
     */
    private suspend fun executeRegisterRequest(spcRequest: Request): Response {
        // context!! throws here if init has not run.
        val urlbuilder = Uri.parse(spcRequest.sidSettings.registerUrl).buildUpon()
            .appendQueryParameter(PROVIDER, spcRequest.sidSettings.provider)
            .appendQueryParameter(PARAM, spcRequest.requestId)
            .appendQueryParameter(LANG, LanguageHelper.language)
            .appendQueryParameter(APPVERSION, DeviceTools.getApplicationVersionCode(context!!).toString())
            .appendQueryParameter(OSVERSION, Build.VERSION.RELEASE)
            .toString()
        val uri = Uri.parse(spcRequest.sidSettings.logoutUrl).buildUpon()
            .appendQueryParameter(LANG, LanguageHelper.language)
            .appendQueryParameter("Location", urlbuilder).build()
        return openUri(uri, spcRequest)
    }

    /**
     * Keeps the caller's scope only when it contains SCOPE_CUSTOMER; any other scope, including
     * null, is replaced by a freshly constructed Scope() before authorization.
     */
    suspend fun login(request: Request): Response {
        LOGGER.info("login")
        return when {
            request.scope != null && request.scope.contains(Scope.ScopeValue.SCOPE_CUSTOMER) -> executeAuthorizeRequest(
                request
            )
            else -> executeAuthorizeRequest(request.copy(scope = Scope()))
        }
    }

    /**
     * Reads the token first, because resetSettings below deletes it from the store; the revocation
     * then runs in a separate IO coroutine that is not awaited.
     */
    suspend fun logout(
        settings: Settings,
        discoveryData: DiscoveryRepository.DiscoveryData
    ): SimpleResponse {
        LOGGER.info("logout")
        val currentToken = getTokenFromStore()
        currentToken?.refreshToken?.let {
            // Fire-and-forget launch: logout returns an empty SimpleResponse at once, and the
            // result of revokeToken is not reported to the caller.
            CoroutineScope(Dispatchers.IO).launch {
                revokeToken(it, settings, discoveryData)
            }
        }
        // Runs whether or not a refresh token existed, so local discovery data and tokens are
        // always cleared.
        resetSettings()
        return SimpleResponse()
    }

    /**
     * Deletes the cached discovery data and the stored OIDC token; both calls throw if init has
     * not run.
     */
    fun resetSettings() {
        store!!.deleteDiscoveryData()
        store!!.deleteOIDCToken()
    }

    /**
     * Checks local validity only and never refreshes: no access token gives 30001, an expired one
     * gives 30002, and only a token inside its lifetime minus the 30 s margin triggers the network
     * request.
     */
    suspend fun userInfo(request: Request): UserInfoResponse {
        LOGGER.info("userinfo")
        val currentToken = getTokenFromStore()
        return when {
            !hasAccessToken(currentToken) -> UserInfoResponse(
                errorCode = 30001,
                developerErrorMessage = "no token"
            )
            isAccessTokenValid(currentToken)
                -> executeUserInfoRequest(request, currentToken!!)
            else -> UserInfoResponse(
                errorCode = 30002,
                developerErrorMessage = "Invalid token"
            )
        }
    }

    /**
     * Returns the stored access token when still valid, otherwise refreshes it, all while holding
     * tokenMutex.
     */
    suspend fun token(
        request: Request
    ): TokenResponse {
        tokenMutex.withLock {

            val currentToken = getTokenFromStore()

            return when {
                // A missing token gives 30001, but a stored token with an empty access token falls
                // through to the refresh branch, because isAccessTokenValid reports false for it.
                currentToken == null -> TokenResponse(
                    errorCode = 30001,
                    developerErrorMessage = "no token"
                )
                // isForceRefresh skips the validity check, so a token still valid for an hour is
                // refreshed anyway when the flag is set.
                request.isForceRefresh || !isAccessTokenValid(currentToken) -> when {
                    hasRefreshToken(currentToken) -> when {
                        // The token endpoint from discovery data must parse as an http or https
                        // URL; otherwise 20007 is returned without any network call.
                        isValidUrl(request.discoveryData.tokenEndpoint)
                            -> executeRefreshTokenRequest(
                                request,
                                request.discoveryData,
                                currentToken
                            )
                        else -> TokenResponse(
                            errorCode = 20007,
                            developerErrorMessage = "Invalid url"
                        )
                    }
                    else -> TokenResponse(
                        errorCode = 30002,
                        developerErrorMessage = "Invalid token"
                    )
                }
                else -> convertToSPCTokenResponse(currentToken)
            }
        }
    }

    /**
     * Opens an account-related web page only with a locally valid access token; no token gives
     * 30001, an expired one 30002, and no refresh is attempted.
     */
    suspend fun swissPassPage(request: Request): Response {
        LOGGER.info("SwissPass page")

        val currentToken = getTokenFromStore()

        return when {
            !hasAccessToken(currentToken) -> TokenResponse(
                errorCode = 30001,
                developerErrorMessage = "no token"
            )
            isAccessTokenValid(currentToken) -> executeSwissPassPage(
                request,
                currentToken!!
            )
            else -> TokenResponse(
                errorCode = 30002,
                developerErrorMessage = "Invalid token"
            )
        }
    }

    /**
     * Requires a stored refresh token, then picks the screen-lock path only when the device
     * supports the request, the permission check passes and a screen lock is set; FINGERPRINT_ONLY
     * also needs an enrolled fingerprint, and anything else returns 20005.
     */
    suspend fun reauthenticate(
        request: Request
    ): Response {
        LOGGER.info("reauthenticate")
        val currentToken = getTokenFromStore()
        return when {
            !hasRefreshToken(currentToken) -> TokenResponse(
                errorCode = 30001,
                developerErrorMessage = "no token"
            )
            // context is passed nullable to hasFingerprintPermisson but with !! to
            // isScreenLockSet, so a missing context throws only if the permission check returns
            // true.
            request.reauthenticationMethod == ReauthenticationMethod.DEVICE_SCREENLOCK &&
                ScreenLockHelper.isScreenLockRequestSupported &&
                ScreenLockHelper.hasFingerprintPermisson(context) &&
                ScreenLockHelper.isScreenLockSet(context!!) ->
                executeScreenLockRequest(request, ReauthenticationMethod.DEVICE_SCREENLOCK)
            request.reauthenticationMethod == ReauthenticationMethod.FINGERPRINT_ONLY &&
                ScreenLockHelper.isScreenLockRequestSupported &&
                ScreenLockHelper.hasFingerprintPermisson(context) &&
                ScreenLockHelper.isScreenLockSet(context!!) &&
                ScreenLockHelper.isFingerprintSet(context) ->
                executeScreenLockRequest(request, ReauthenticationMethod.FINGERPRINT_ONLY)
            else ->
                TokenResponse(
                    errorCode = 20005,
                    developerErrorMessage = "Reauth method not available"
                )
        }
    }

    /**
     * Shows the reauthentication screen and awaits its result; screenLockInfoText must be non-null
     * because of the !! below.
     */
    private suspend fun executeScreenLockRequest(
        spcRequest: Request,
        reauthenticationMethod: ReauthenticationMethod
    ): SimpleResponse {
        LOGGER.info("execute screenlock request")
        val result = ActivityResultObserver.instance.showReauth(
            spcRequest.requestId,
            reauthenticationMethod,
            spcRequest.screenLockInfoText!!
        ).await()
        // A null result is treated as success and yields an empty SimpleResponse.
        return when (result) {
            null -> SimpleResponse()
            else -> processScreenLockResponse(result.success, result.errorCode, result.message)
        }
    }

    /**
     * Reports the store's key store availability; throws if init has not run.
     */
    fun isKeyStoreAvailable(): Boolean {
        LOGGER.info("isKeyStoreAvailable()")
        return store!!.isKeyStoreAvailable
    }

    /**
     * Builds a success response (error code 0) from a stored token; the token's scope must be
     * non-null or the !! throws.
     */
    private fun convertToSPCTokenResponse(token: Token): TokenResponse {
        LOGGER.info("convert to token response")
        return TokenResponse(
            0,
            null,
            "",
            token.accessToken,
            ScopeConverter.convertStringToScope(token.scope!!),
            token.idToken
        )
    }

    /**
     * Chooses the target page URL from the request's page, checks the required settings, fetches
     * an SSO ticket with the access token, then nests page URL, SSO URL and logout URL before
     * opening the result.
     */
    private suspend fun executeSwissPassPage(
        spcRequest: Request,
        currentToken: Token
    ): Response {
        // Page values not listed here return 20007 at once, before any URL check or network call.
        val url = when (spcRequest.page) {
            Page.ACCOUNT_MANAGEMENT -> spcRequest.sidSettings.accountManagementUrl
            Page.LOGIN_DATA_MANAGEMENT -> spcRequest.sidSettings.loginDataManagementUrl
            Page.LINK_CARD_MANAGEMENT -> spcRequest.sidSettings.linkCardManagementUrl
            Page.INFO_ABOS -> spcRequest.sidSettings.abosInfoUrl
            Page.INFO_SWISSPASS -> spcRequest.sidSettings.swissPassInfoUrl
            Page.CONTACT_FORM -> spcRequest.sidSettings.contactFormUrl
            else -> return SimpleResponse(
                errorCode = 20007,
                developerErrorMessage = "Not valid Page"
            )
        }
        // The page URL, ssoUrl and the discovery revocationEndpoint must all be non-empty, or the
        // request ends with 20007 "Not valid url".
        if (url.isNullOrEmpty() ||
            spcRequest.sidSettings.ssoUrl.isNullOrEmpty() ||
            spcRequest.discoveryData.revocationEndpoint.isNullOrEmpty()
        ) {
            return finishRequestNotValidUrl()
        }

        val urlbuilder = Uri.parse(url).buildUpon()
            .appendQueryParameter(LANG, LanguageHelper.language)
            .appendQueryParameter(PARAM, spcRequest.requestId)
            .appendQueryParameter(PROVIDER, spcRequest.sidSettings.provider)
            .toString()

        if (urlbuilder.isEmpty()) {
            return finishRequestNotValidUrl()
        }
        val accessToken = currentToken.accessToken!!
        // A network round trip made before the tab opens; a null or empty ticket ends the request
        // with 20007.
        val ticket = getSSOTicket(accessToken, spcRequest)
        if (ticket.isNullOrEmpty()) {
            return SimpleResponse(
                errorCode = 20007,
                developerErrorMessage = "Failed to fetch SSO Ticket"
            )
        }
        // Nesting order: the page URL (with lang, request id and provider) becomes Location of
        // ssoUrl together with sso_ticket, and that whole string becomes Location of logoutUrl
        // below.
        val ssourlbuilder = Uri.parse(spcRequest.sidSettings.ssoUrl).buildUpon()
            .appendQueryParameter("sso_ticket", ticket)
            .appendQueryParameter("Location", urlbuilder)
            .toString()
        val uri = Uri.parse(spcRequest.sidSettings.logoutUrl).buildUpon()
            .appendQueryParameter("Location", ssourlbuilder).build()
        return openUri(uri, spcRequest)
    }

    /**
     * GETs ssoTicketUrl with a bearer header and returns the sso_ticket field from the JSON body;
     * every failure path, including exceptions and a missing field, returns null.
     */
    private suspend fun getSSOTicket(accessToken: String, spcRequest: Request): String? {
        try {
            LOGGER.info("Fetching SSO Ticket")
            val request =
                okhttp3.Request.Builder()
                    .url(spcRequest.sidSettings.ssoTicketUrl)
                    .header(OAuthManager.AUTHORIZATION, "${OAuthManager.BEARER} $accessToken")
                    .build()
            val call = httpClient.newCall(request)
            // Suspends until OkHttp's enqueue callback resumes the coroutine; cancelling the
            // coroutine invokes the same callback as the cancellation handler.
            val response = suspendCancellableCoroutine<okhttp3.Response> { cont ->
                val callback = ContinuationCallback(call, cont)
                call.enqueue(callback)
                cont.invokeOnCancellation(callback)
            }
            return if (response.code == 200) {
                LOGGER.info("Received SSO Ticket Response")
                // string() reads the whole body and closes it; if sso_ticket is absent or not a
                // string the cast throws and the catch below returns null.
                gson.fromJson<Map<*, *>>(response.body!!.string(), Map::class.java)["sso_ticket"] as String
            } else {
                LOGGER.error("Failed to fetch SSO Ticket with statusCode=${response.code}")
                // The error path closes the response explicitly, since its body is not read.
                response.close()
                null
            }
        } catch (e: Exception) {
            LOGGER.error("Failed to fetch SSO Ticket with exception: ", e)
            return null
        }
    }

    private fun finishRequestNotValidUrl(): SimpleResponse {
        return SimpleResponse(errorCode = 20007, developerErrorMessage = "Not valid url")
    }

    /**
     * Wraps a plain result in the response type that matches the request type; types not listed
     * return null, which getResponse either replaces with an empty SimpleResponse or, on the
     * canceled path, turns into a NullPointerException through !!.
     */
    private fun convertResponse(
        spcRequest: Request,
        simpleResponse: SimpleResponse
    ): Response? {
        LOGGER.info("convert response")
        return when (spcRequest.requestType) {
            Request.RequestType.LOGIN, Request.RequestType.TOKEN, Request.RequestType.REAUTHENTICATE, Request.RequestType.REGISTER
                -> TokenResponse(simpleResponse)
            Request.RequestType.SWISSPASS_PAGE, Request.RequestType.LOGOUT
                -> SimpleResponse(simpleResponse)
            Request.RequestType.USERINFO ->
                UserInfoResponse(simpleResponse)
            else ->
                null
        }
    }

    /**
     * Maps a screen-lock outcome: success gives an empty SimpleResponse and ignores errorCode and
     * message; failure copies both into the response.
     */
    fun processScreenLockResponse(
        success: Boolean,
        errorCode: Int = 0,
        message: String = ""
    ): SimpleResponse {
        LOGGER.info("process screenlock response")
        return when {
            success -> SimpleResponse()
            else -> SimpleResponse(errorCode = errorCode, developerErrorMessage = message)
        }
    }
    /**
     * Registration never logs the user in: a LOGIN request gets 20001, a REGISTER request an empty
     * SimpleResponse, and any other type null.
     */
    fun processRegisterResponse(request: Request): Response? {
        LOGGER.info("process register response")
        return when (request.requestType) {
            Request.RequestType.LOGIN -> TokenResponse(
                errorCode = 20001,
                developerErrorMessage = "registration complete, not logged in"
            )
            Request.RequestType.REGISTER -> SimpleResponse()
            else -> null
        }
    }

    /**
     * A non-zero errorCode is returned as is and errorMsg must then be non-null; otherwise the
     * authorization code is copied into the request and exchanged for tokens.
     */
    suspend fun processLoginResponse(
        request: Request,
        code: String?,
        errorCode: Int,
        errorMsg: String?
    ): TokenResponse {
        LOGGER.info("process login response")
        return when {
            errorCode != 0 -> TokenResponse(errorCode, errorMsg!!)
            else -> {
                executeGetTokenRequest(
                    request.copy(
                        code = code
                    )
                )
            }
        }
    }

    /**
     * Non-zero errorCode yields an error response with errorMsg (must be non-null) and a localized
     * text from resources; zero yields an empty SimpleResponse.
     */
    fun processReauthenticateResponse(errorCode: Int, errorMsg: String?): SimpleResponse {
        LOGGER.info("process reauthenticate response")
        var spcResponse = SimpleResponse()

        if (errorCode != 0) {
            spcResponse = SimpleResponse(errorCode, errorMsg!!, context!!.resources.getString(R.string.error_reauth))
        }

        // wait 500 ms before returning the response
        try {
            // Thread.sleep blocks the thread it runs on rather than suspending; the response is
            // returned after the wait either way.
            Thread.sleep(500, 0)
        } catch (e: InterruptedException) {
            // An interrupt only ends the wait early; the already built response is still returned.
            LOGGER.debug("processReauthenticateResponse timer interrupted: ", e)
        }

        return spcResponse
    }

    /**
     * For SWISSPASS_PAGE a closed tab counts as a normal end and maps to an empty response; every
     * other request type gets error 20002.
     */
    fun cancelCustomTabRequest(request: Request): Response? {
        LOGGER.info("cancel customtab request")
        return when {
            Request.RequestType.SWISSPASS_PAGE != request.requestType -> convertResponse(
                request,
                SimpleResponse(errorCode = 20002, developerErrorMessage = "user cancelled the request")
            )
            else -> convertResponse(request, SimpleResponse())
        }
    }

    /**
     * True only for a non-null token with a non-empty access token; false is logged at error
     * level.
     */
    private fun hasAccessToken(currentToken: Token?): Boolean {
        return when {
            currentToken != null && !currentToken.accessToken.isNullOrEmpty() -> {
                LOGGER.info("hasAccessToken true")
                true
            }
            else -> {
                LOGGER.error("hasAccessToken false")
                false
            }
        }
    }

    /**
     * Expiry is expiresInSeconds × 1000 + timestampMillis − 30 000; e.g. expiresIn 3600 and
     * timestamp T make the token valid while now < T + 3 570 000 ms, and a null expiresIn or
     * timestamp makes it invalid.
     */
    private fun isAccessTokenValid(currentToken: Token?): Boolean {
        return when {
            !hasAccessToken(currentToken) -> false
            currentToken!!.expiresInSeconds != null && currentToken.timestampMillis != null &&
                System.currentTimeMillis() <
                (currentToken.expiresInSeconds * 1000) + currentToken.timestampMillis -
                OAuthManager.ACCESS_TOKEN_VALID_MARGIN_MILLISEC -> {
                LOGGER.info("isAccessTokenValid true")
                true
            }
            else -> {
                LOGGER.info("isAccessTokenValid false")
                false
            }
        }
    }

    /**
     * True only for a non-null token with a non-empty refresh token; reauthenticate and token both
     * depend on it.
     */
    private fun hasRefreshToken(currentToken: Token?): Boolean {
        return when {
            currentToken != null && !currentToken.refreshToken.isNullOrEmpty() -> {
                LOGGER.info("hasRefreshToken true")
                true
            }
            else -> {
                LOGGER.error("hasRefreshToken false")
                false
            }
        }
    }

    private fun getTokenFromStore(): Token? {
        return store!!.loadOIDCToken()
    }

    /**
     * Starts login: a new PKCE verifier replaces the stored one, its derived challenge and method
     * go into the authorization URL, and the request id travels as state so the result can be
     * matched.
     */
    private suspend fun executeAuthorizeRequest(
        spcRequest: Request
    ): Response {
        LOGGER.info("execute authorize request")
        // Must happen before the URL is built, because the challenge below is derived from this
        // value and the later token exchange sends the verifier itself.
        codeVerifier = CodeVerifier.generateRandomCodeVerifier()
        val sidSettings = spcRequest.sidSettings
        val uri = Uri.parse(spcRequest.discoveryData.authorizationEndpoint).buildUpon()
            .appendQueryParameter(CLIENT_ID, sidSettings.clientId)
            .appendQueryParameter(REDIRECT_URI, sidSettings.redirectAppUrl)
            .appendQueryParameter(RESPONSE_TYPE, CODE)
            .appendQueryParameter(SCOPE, ScopeConverter.convertScopeToString(spcRequest.scope))
            .appendQueryParameter(STATE, spcRequest.requestId)
            .appendQueryParameter(
                CODE_CHALLENGE,
                CodeVerifier.deriveCodeVerifierChallenge(codeVerifier)
            )
            .appendQueryParameter(
                CODE_CHALLENGE_METHOD,
                CodeVerifier.getCodeVerifierChallengeMethod()
            )
            .appendQueryParameter(PROMPT, LOGIN)
            .appendQueryParameter(LANG, LanguageHelper.language)
            .build()
        return openUri(uri, spcRequest)
    }

    /**
     * With no Custom Tab capable browser package, an error screen is shown with browser info and
     * the URI; otherwise the URI opens in that package's Custom Tab, and both outcomes go through
     * getResponse.
     */
    private suspend fun openUri(
        uri: Uri,
        spcRequest: Request
    ): Response {
        LOGGER.info("open chrome custom tab")
        // context!! throws if init has not run.
        val customTabPackageName = CustomTabBrowserHelper.getCustomTabPackageName(context!!)
        return when {
            customTabPackageName.isNullOrEmpty() -> {
                val customTabResult = ActivityResultObserver.instance
                    .showChromeError(
                        spcRequest.requestId,
                        CustomTabBrowserHelper.getBrowserInfo(context!!),
                        uri
                    ).await()
                getResponse(spcRequest, customTabResult)
            }
            else -> {
                val customTabResult = ActivityResultObserver.instance
                    .showCustomTab(
                        spcRequest.requestId,
                        customTabPackageName,
                        uri
                    ).await()
                getResponse(spcRequest, customTabResult)
            }
        }
    }

    /**
     * A canceled result takes priority over its type; otherwise the type picks the process*
     * method, and a null from register, error or a null type becomes an empty SimpleResponse via
     * the trailing ?:.
     */
    private suspend fun getResponse(
        spcRequest: Request,
        customTabResult: ActivityResultObserver.CustomTabResult
    ): Response {
        return when {
            // !! assumes convertResponse knows the request type; an unlisted type throws
            // NullPointerException here.
            customTabResult.canceled -> cancelCustomTabRequest(spcRequest)!!
            else -> when (customTabResult.type) {
                ActivityResultObserver.CustomTabResultType.LOGIN -> processLoginResponse(
                    spcRequest,
                    customTabResult.code,
                    customTabResult.errorCode,
                    customTabResult.error
                )
                ActivityResultObserver.CustomTabResultType.REAUTHENTICATE -> processReauthenticateResponse(
                    customTabResult.errorCode,
                    customTabResult.error
                )
                // Only the error code is carried over; a zero code yields a success-like response.
                ActivityResultObserver.CustomTabResultType.OPEN_IN_BROWSER -> SimpleResponse(
                    customTabResult.errorCode
                )
                ActivityResultObserver.CustomTabResultType.REGISTER -> processRegisterResponse(spcRequest)
                ActivityResultObserver.CustomTabResultType.ERROR -> cancelCustomTabRequest(spcRequest)
                null -> cancelCustomTabRequest(spcRequest)
            } ?: SimpleResponse()
        }
    }

    /**
     * Persists the token through the store, replacing whatever was stored before.
     */
    private fun saveToken(tokenResponse: Token) {
        store!!.storeOIDCToken(tokenResponse)
    }

    /**
     * Exchanges the authorization code for tokens; the request carries only the URL and form body,
     * so no Authorization header is sent.
     */
    private suspend fun executeGetTokenRequest(
        spcRequest: Request
    ): TokenResponse {
        LOGGER.info("execute token request")
        val discoveryData = spcRequest.discoveryData
        if (!isValidUrl(discoveryData.tokenEndpoint)) {
            return TokenResponse(
                errorCode = 20007,
                developerErrorMessage = "Invalid url"
            )
        }
        // Uri.Builder is used only to form-encode the parameters. Its encoded query string
        // ("code=..&grant_type=authorization_code&..") becomes the POST body.
        val bodyParams = Uri.Builder()
            .appendQueryParameter(CODE, spcRequest.code)
            .appendQueryParameter(GRANT_TYPE, AUTHORIZATION_CODE)
            .appendQueryParameter(REDIRECT_URI, spcRequest.sidSettings.redirectAppUrl)
            .appendQueryParameter(CLIENT_ID, spcRequest.sidSettings.clientId)
            .appendQueryParameter(CODE_VERIFIER, codeVerifier)
            .build().encodedQuery!!
            .toRequestBody()
        // Posts to the discovery token endpoint already checked by isValidUrl above.
        val request = okhttp3.Request.Builder()
            .url(discoveryData.tokenEndpoint)
            .post(bodyParams)
            .build()
        return getToken(spcRequest, discoveryData, request)
    }

    /**
     * Sends the code exchange, parses a 200 body into a Token, repairs its scope and id token,
     * stores it and returns a success response; other statuses and exceptions become error codes
     * from ErrorHandler.
     */
    private suspend fun getToken(
        spcRequest: Request,
        discoveryData: DiscoveryRepository.DiscoveryData,
        request: okhttp3.Request
    ): TokenResponse {
        return try {
            val call = httpClient.newCall(request)
            val response = suspendCancellableCoroutine<okhttp3.Response> { cont ->
                val callback = ContinuationCallback(call, cont)
                call.enqueue(callback)
                cont.invokeOnCancellation(callback)
            }
            when (response.code) {
                200 -> {
                    LOGGER.info("Got token response")
                    // The token's scope must be non-null, or the !! on the next check throws and
                    // the catch returns an error response instead of storing anything.
                    var token = gson.fromJson(response.body!!.charStream(), Token::class.java)

                    // When the server's scope string fails ScopeConverter's check, the scope the
                    // request asked for is stored in its place.
                    if (!ScopeConverter.isValidScopeString(token.scope!!)) {
                        token = token.copy(
                            scope = ScopeConverter.convertScopeToString(spcRequest.scope)
                        )
                    }
                    // An id token that fails validation against the client id and discovery issuer
                    // is dropped rather than failing the login; the access and refresh tokens are
                    // still saved.
                    val idToken = JWT.newJWT(token.idToken)
                    if (idToken != null) {
                        if (!JWT.validate(
                                idToken,
                                spcRequest.sidSettings.clientId,
                                discoveryData.issuer
                            )
                        ) {
                            token = token.copy(
                                idToken = null
                            )
                        } else {
                            LOGGER.info("ID Token validation successful")
                        }
                    }
                    // The token is stored as parsed plus the scope and id token fixes above;
                    // timestampMillis is not set here, unlike refreshToken.
                    saveToken(token)
                    TokenResponse(
                        0,
                        null,
                        "",
                        token.accessToken,
                        ScopeConverter.convertStringToScope(token.scope!!),
                        token.idToken
                    )
                }
                else -> {
                    // Non-200 responses are not stored; the message is built from status code and
                    // reason phrase, e.g. "401 Unauthorized".
                    LOGGER.error("Request token failed: {}", response.code)
                    TokenResponse(
                        ErrorHandler.getErrorCode(response),
                        "${response.code} ${response.message}"
                    )
                }
            }.also { response.close() }
        } catch (e: Exception) {
            // Covers network failures and parse errors alike; the response is not stored in either
            // case.
            TokenResponse(ErrorHandler.getErrorCode(e), e.message)
        }
    }

    /**
     * Accepts only strings OkHttp can parse as an http or https URL; null and unparseable strings
     * give false.
     */
    private fun isValidUrl(url: String?): Boolean {
        return when {
            url != null -> url.toHttpUrlOrNull() != null
            else -> false
        }
    }

    /**
     * Builds a form-encoded refresh_token grant with the stored refresh token and client id,
     * posted to the discovery token endpoint.
     */
    private suspend fun executeRefreshTokenRequest(
        spcRequest: Request,
        discoveryData: DiscoveryRepository.DiscoveryData,
        currentToken: Token
    ): TokenResponse {
        LOGGER.info("execute refreshToken request")
        val bodyParams = Uri.Builder()
            .appendQueryParameter(REFRESH_TOKEN, currentToken.refreshToken)
            .appendQueryParameter(GRANT_TYPE, REFRESH_TOKEN)
            .appendQueryParameter(CLIENT_ID, spcRequest.sidSettings.clientId)
            .build().encodedQuery!!
            .toRequestBody()
        val request = okhttp3.Request.Builder()
            .url(discoveryData.tokenEndpoint)
            .post(bodyParams)
            .build()
        return refreshToken(spcRequest, discoveryData, request)
    }

    /**
     * Sends the refresh request and, on 200, stamps the new token with the current time, repairs
     * scope and id token, keeps the previous id token when none is usable, and stores the result.
     */
    private suspend fun refreshToken(
        spcRequest: Request,
        discoveryData: DiscoveryRepository.DiscoveryData,
        request: okhttp3.Request
    ): TokenResponse {
        // Local helper for failed responses: a call with an okhttp3.Response reaches this
        // function, while the calls with a code and message inside it build the response class.
        fun TokenResponse(errorResponse: okhttp3.Response): TokenResponse {
            LOGGER.error("refresh token failed: {}", errorResponse.code)
            val errorMsg = "${errorResponse.code} ${errorResponse.message}"
            // Only a 400 gets an OAuth-specific code from the body; other statuses go through the
            // generic ErrorHandler mapping.
            if (errorResponse.code == 400) {
                val errorCode = ErrorHandler.getOAuthErrorCode(errorResponse)
                LOGGER.info("oauth errorcode={}", errorCode)
                // For code 30003 (logged as an invalid grant) the stored token is deleted, so
                // later calls report no token instead of retrying the same refresh token.
                if (errorCode == 30003) {
                    LOGGER.info("response contain invalid grant")
                    store!!.deleteOIDCToken()
                }
                return TokenResponse(errorCode, errorMsg)
            }
            return TokenResponse(ErrorHandler.getErrorCode(errorResponse), errorMsg)
        }
        return try {
            val call = httpClient.newCall(request)
            val response = suspendCancellableCoroutine<okhttp3.Response> { cont ->
                val callback = ContinuationCallback(call, cont)
                call.enqueue(callback)
                cont.invokeOnCancellation(callback)
            }
            when (response.code) {
                200 -> {

                    LOGGER.info("new token received")
                    var token =
                        gson.fromJson(response.body!!.charStream(), Token::class.java)

                    if (!ScopeConverter.isValidScopeString(token.scope!!)) {
                        token = token.copy(
                            scope = ScopeConverter.convertScopeToString(spcRequest.scope)
                        )
                    }
                    // The timestamp makes the expiry computation in isAccessTokenValid count from
                    // the moment this response arrived.
                    token = token.copy(
                        timestampMillis = System.currentTimeMillis()
                    )
                    val idToken = JWT.newJWT(token.idToken)
                    if (idToken != null) {
                        if (!JWT.validate(
                                idToken,
                                spcRequest.sidSettings.clientId,
                                discoveryData.issuer
                            )
                        ) {
                            token = token.copy(
                                idToken = null
                            )
                        } else {
                            LOGGER.info("ID Token validation successful")
                        }
                    }

                    // getCurrentToken still holds the previously stored token here, since
                    // saveToken has not run yet; its idToken survives the blanking copy and fills
                    // in a missing or rejected id token.
                    val storedToken = getCurrentToken()
                    if (storedToken != null && token.idToken.isNullOrEmpty()) {
                        token = token.copy(
                            idToken = storedToken.idToken
                        )
                    }
                    saveToken(token)
                    TokenResponse(
                        0,
                        null,
                        "",
                        token.accessToken,
                        ScopeConverter.convertStringToScope(token.scope!!),
                        token.idToken
                    )
                }

                else -> TokenResponse(response)
            }.also { response.close() }
        } catch (e: Exception) {
            // Network and parse exceptions leave the stored token untouched.
            TokenResponse(ErrorHandler.getErrorCode(e), e.message)
        }
    }

    /**
     * Calls the discovery userinfo endpoint with the current access token as bearer, without
     * checking that the endpoint is a valid URL.
     */
    private suspend fun executeUserInfoRequest(
        spcRequest: Request,
        currentToken: Token
    ): UserInfoResponse {
        LOGGER.info("execute userinfo request")
        val requestBuilder = okhttp3.Request.Builder()
            .url(spcRequest.discoveryData.userinfoEndpoint)
        return getUserinfo(
            requestBuilder
                .addHeader(AUTHORIZATION, "$BEARER ${currentToken.accessToken}")
                .build()
        )
    }

    /**
     * Delegates to the store; returns null without storing anything if init has not run.
     */
    fun storeSubject(subject: String?) =
        store?.storeSubject(subject = subject)

    fun loadSubject(): String? =
        store?.loadSubject()

    fun clearLegacySettings() =
        store?.clearLegacySettings()

    /**
     * Performs the userinfo call; a 200 with a body is parsed, any other status becomes an
     * ErrorHandler code with "status message" text, and exceptions are mapped through
     * ErrorHandler.
     */
    private suspend fun getUserinfo(request: okhttp3.Request): UserInfoResponse {
        return try {
            val call = httpClient.newCall(request)
            val response = suspendCancellableCoroutine<okhttp3.Response> { cont ->
                val callback = ContinuationCallback(call, cont)
                call.enqueue(callback)
                cont.invokeOnCancellation(callback)
            }
            when {
                response.code == 200 && response.body != null -> {
                    LOGGER.info("userinfo received")
                    try {
                        // Read once as a string, because it is both parsed and returned raw in the
                        // json field.
                        val json = response.body!!.string()

                        val gsonBuilder = GsonBuilder()

                        // Registers the custom deserializer so gender values are converted by
                        // UserInfoGenderDeserializer rather than Gson's default handling.
                        gsonBuilder.registerTypeAdapter(
                            UserInfoGender::class.java,
                            UserInfoGenderDeserializer()
                        )

                        val gson = gsonBuilder.create()

                        UserInfoResponse(
                            userInfo = gson.fromJson(
                                json,
                                UserInfo::class.java
                            ),
                            json = json
                        )
                    } catch (e: JsonSyntaxException) {
                        // Only malformed JSON lands here with 20008; other exceptions fall through
                        // to the outer catch.
                        LOGGER.error("userinfo json conversion failed: ", e)
                        UserInfoResponse(
                            errorCode = 20008,
                            developerErrorMessage = e.message
                        )
                    }
                }
                else -> {
                    LOGGER.error("UserInfo failed IO: {} ", response.code)
                    // The response is closed by the trailing also call after this branch returns.
                    UserInfoResponse(
                        ErrorHandler.getErrorCode(response),
                        "${response.code} ${response.message}"
                    )
                }
            }.also { response.close() }
        } catch (e: Exception) {
            // Logs message and cause together with the stack trace before mapping the exception to
            // an error code.
            LOGGER.error("UserInfo failed: message: " + e.message + ", cause: " + e.cause, e)
            UserInfoResponse(ErrorHandler.getErrorCode(e), e.message)
        }
    }
}
