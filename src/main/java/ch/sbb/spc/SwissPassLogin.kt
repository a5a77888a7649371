/*
 * Declares the SwissPass login client. It exposes a read-only client ID, current user, key store
 * availability and environment. Each operation comes as a suspend function returning its response
 * and as a deprecated variant that delivers the same response type to a RequestListener.
 */
package ch.sbb.spc

interface SwissPassLogin {
    val clientID: String

    val user: SwissPassLoginUser?

    val isKeyStoreAvailable: Boolean

    val environment: Environment

    suspend fun openSwissPass(page: Page): Response

    @Deprecated("Use suspend fun openSwissPass(page: Page)")
    fun openSwissPass(page: Page, listener: RequestListener<Response>)

    suspend fun requestRegistration(): Response

    @Deprecated("Use suspend fun requestRegistration()")
    fun requestRegistration(listener: RequestListener<Response>)

    /**
     * Only this callback form takes forceRefresh; the suspend requestToken below has no such
     * parameter.
     */
    @Deprecated("forceRefresh will be removed in the next major release")
    fun requestToken(forceRefresh: Boolean, listener: RequestListener<TokenResponse>)

    suspend fun requestToken(): TokenResponse

    /**
     * Like requestToken, login yields a TokenResponse, whereas opening pages, registration, logout
     * and authentication yield a plain Response.
     */
    suspend fun requestLogin(scope: Scope): TokenResponse

    @Deprecated("Use suspend fun requestLogin(scope: Scope)")
    fun requestLogin(scope: Scope, listener: RequestListener<TokenResponse>)

    suspend fun requestLogout(): Response

    @Deprecated("Use suspend fun requestLogout()")
    fun requestLogout(listener: RequestListener<Response>)

    suspend fun requestAuthentication(reauthenticationMethod: ReauthenticationMethod, infoText: String): Response

    @Deprecated("Use suspend fun requestAuthentication(reauthenticationMethod: ReauthenticationMethod, infoText: String)")
    fun requestAuthentication(reauthenticationMethod: ReauthenticationMethod, infoText: String,
                              listener: RequestListener<Response>)

    suspend fun requestUserInfo(): UserInfoResponse

    @Deprecated("Use suspend fun requestUserInfo()")
    fun requestUserInfo(listener: RequestListener<UserInfoResponse>)
}
