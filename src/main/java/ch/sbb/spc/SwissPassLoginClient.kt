/*
 * Forwards login, token, user info, reauthentication, logout, SwissPass page and registration
 * requests to SwissPassLoginTaskManager, and builds the current user from the ID token that
 * OAuthManager holds. Each operation has a suspend form and a listener form. The listener form
 * launches the suspend work on Dispatchers.IO in the lifecycle scope taken from the context, then
 * passes the result to the listener. A constructor must run first, because both constructors call
 * SwissPassLoginTaskManager.init. The companion keeps the last client that initialize made, so
 * that instance can return it.
 */
package ch.sbb.spc

import android.content.Context
import androidx.lifecycle.lifecycleScope
import ch.sbb.spc.extensions.getLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SwissPassLoginClient : SwissPassLogin {
    private val context: Context

    override val environment: Environment

    /**
     * Both getters read shared state from SwissPassLoginTaskManager, so they reflect the settings
     * from the latest init call on any client.
     */
    override val isKeyStoreAvailable: Boolean
        get() {
            return SwissPassLoginTaskManager.isKeyStoreAvailable
        }

    override val clientID: String
        get() = SwissPassLoginTaskManager.settings.clientId

    /**
     * Rebuilt from the current token on each read. It returns null when there is no token, the
     * token has no ID token, or JWT.newJWT returns null, so callers must handle null even after a
     * successful login.
     */
    override val user: SwissPassLoginUser?
        get() {
            val token = OAuthManager.getCurrentToken()
            if (token?.idToken == null) {
                return null
            }
            val jwt: JWT? = JWT.newJWT(token.idToken)
            return if (jwt != null) {
                SwissPassLoginUser(jwt.givenname, jwt.sn, jwt.authenEmail, jwt.birthdate, jwt.sub, jwt.identityAssuranceLevel)
            } else {
                null
            }
        }

    /**
     * Reuses settings that SettingsProvider already saved, for example by an earlier initialize.
     * It throws InstantiationException when none exist, before the task manager is initialized.
     */
    @Throws(InstantiationException::class)
    constructor(context: Context, environment: Environment) {
        this.context = context
        this.environment = environment
        val defaultSettings: Settings = SettingsProvider.getSwissPassLoginSettings(context)
            ?: throw InstantiationException("No SwissPassLogin settings saved")
        SwissPassLoginTaskManager.init(context, defaultSettings)
    }

    /**
     * Called only from initialize. The settings are saved before init, so the public constructor
     * can find them later.
     */
    private constructor(context: Context, settings: Settings) {
        this.context = context
        this.environment = settings.environment
        SettingsProvider.setSwissPassLoginSettings(context, settings)
        SwissPassLoginTaskManager.init(context, settings)
    }

    @Deprecated("Use suspend fun requestLogin(scope: Scope)")
    override fun requestLogin(scope: Scope, listener: RequestListener<TokenResponse>) {
        // lifecycleScope cancels this coroutine when its owner is destroyed, so the listener may
        // never be called if that happens mid-request.
        context.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            listener.onResult(requestLogin(scope))
        }
    }

    override suspend fun requestLogin(scope: Scope): TokenResponse {
        // The subject is read before login so it can be compared with the new token's UID. Only
        // errorCode 0 counts as success; with any other code nothing is cleared, broadcast or
        // stored, and the response is returned unchanged.
        val previousTokenUID = OAuthManager.loadSubject()
        val tokenResponse: TokenResponse = SwissPassLoginTaskManager.login(scope)
        if (tokenResponse.errorCode == 0) {
            OAuthManager.clearLegacySettings()
            // Example: stored subject "A" and new tokenUID "B" send a deactivate broadcast for
            // this clientID, then "B" is stored. A later login as "B" sends no broadcast.
            if (previousTokenUID != tokenResponse.tokenUID) {
                LOGGER.info("New user logged in, deactivate the old user from the device")
                context.sendBroadcast(SwisspassMobileBroadcastReceiver.createDeactivateIntent(context, clientID))
            }
            OAuthManager.storeSubject(tokenResponse.tokenUID)
        }
        return tokenResponse
    }

    @Deprecated("forceRefresh will be removed in the next major release")
    override fun requestToken(forceRefresh: Boolean, listener: RequestListener<TokenResponse>) {
        context.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            // forceRefresh is passed through here, while the suspend requestToken always passes
            // false.
            listener.onResult(SwissPassLoginTaskManager.getToken(forceRefresh))
        }
    }

    override suspend fun requestToken(): TokenResponse {
        return SwissPassLoginTaskManager.getToken(false)
    }

    override fun requestUserInfo(listener: RequestListener<UserInfoResponse>) {
        context.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            listener.onResult(requestUserInfo())
        }
    }

    override suspend fun requestUserInfo(): UserInfoResponse {
        return SwissPassLoginTaskManager.getUserInfo()
    }

    @Deprecated("Use suspend fun requestAuthentication(reauthenticationMethod: ReauthenticationMethod, infoText: String)")
    override fun requestAuthentication(reauthenticationMethod: ReauthenticationMethod, infoText: String, listener: RequestListener<Response>) {
        context.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            listener.onResult(requestAuthentication(reauthenticationMethod, infoText))
        }
    }

    override suspend fun requestAuthentication(reauthenticationMethod: ReauthenticationMethod, infoText: String): Response {
        return SwissPassLoginTaskManager.reauthenticate(reauthenticationMethod, infoText)
    }

    @Deprecated("Use suspend fun requestLogout()")
    override fun requestLogout(listener: RequestListener<Response>) {
        context.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            listener.onResult(requestLogout())
        }
    }

    override suspend fun requestLogout(): Response {
        return SwissPassLoginTaskManager.logout()
    }

    @Deprecated("Use suspend fun openSwissPass(page: Page)")
    override fun openSwissPass(page: Page, listener: RequestListener<Response>) {
        context.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            listener.onResult(openSwissPass(page))
        }
    }

    override suspend fun openSwissPass(page: Page): Response {
        return SwissPassLoginTaskManager.openSwissPassPage(page)
    }

    @Deprecated("Use suspend fun requestRegistration()")
    override fun requestRegistration(listener: RequestListener<Response>) {
        context.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
            // Calls the task manager directly instead of going through the suspend
            // requestRegistration, which does the same thing.
            listener.onResult(SwissPassLoginTaskManager.register())
        }
    }

    override suspend fun requestRegistration(): Response {
        return SwissPassLoginTaskManager.register()
    }

    companion object {
        /**
         * The client that initialize made last; instance throws until initialize runs.
         */
        private var swissPassLoginClient: SwissPassLoginClient? = null
        private val LOGGER: Logger = LoggerFactory.getLogger(SwissPassLoginClient::class.java)

        /**
         * Synchronized so concurrent calls cannot interleave the reset with the assignment of the
         * new client.
         */
        @Synchronized
        internal fun initialize(context: Context, settings: Settings): SwissPassLoginClient {
            // OAuth settings are reset only when an earlier client exists.
            if (swissPassLoginClient != null) {
                // a previous client exists, reset its OAuth settings
                OAuthManager.resetSettings()
            }
            // The new client saves its settings and reinitializes the shared task manager. An
            // older client's clientID therefore reads the new settings, while its environment
            // field keeps the old value.
            swissPassLoginClient = SwissPassLoginClient(context, settings)
            return swissPassLoginClient!!
        }

        /**
         * JvmStatic lets Java callers use SwissPassLoginClient.getInstance() as a static method,
         * as the exception message expects.
         */
        @JvmStatic
        val instance: SwissPassLoginClient
            get() {
                // Thrown when initialize never ran.
                if (swissPassLoginClient == null) {
                    throw IllegalStateException("Must initialize SwissPassLoginClient before using getInstance()")
                }
                return swissPassLoginClient!!
            }
    }
}
