package ch.sbb.spc

import android.content.Context

/**
 * This is a facade which handles the most common tasks. Call the [init]
 * function before using it.
 */

object SwissPassMobileTaskManager {

    /**
     * Reading this or settings before init throws UninitializedPropertyAccessException, because
     * both are lateinit.
     */
    lateinit var swissPassLoginClient: SwissPassLogin
        private set
    lateinit var settings: SwissPassMobileSettings
        private set

    /**
     * Only settings is checked. init assigns the login client before settings, so once this is
     * true the client is set as well.
     */
    val isInitialized: Boolean
        get() = ::settings.isInitialized

    val isSwissPassMobileAvailable: Boolean
        get() = SwissPassMobileManager.getInstance().isSwissPassMobileAvailable()

    /**
     * Stores the settings and the login client and initialises the
     * SwissPass Mobile manager with the client ID of the login client.
     *
     * @param clientContext
     * application context of your own app.
     * @param settings
     * your settings
     * @param swissPassLoginClient
     * the SwissPass login client
     */
    @Synchronized
    fun init(
        clientContext: Context,
        settings: SwissPassMobileSettings,
        swissPassLoginClient: SwissPassLogin
    ) {
        this.swissPassLoginClient = swissPassLoginClient
        this.settings = settings
        // The manager is set up with the client ID of the same login client that later supplies
        // the access tokens.
        SwissPassMobileManager.getInstance().init(clientContext, swissPassLoginClient.clientID)
    }

    /**
     * This will first show you the AGB if the user has not accepted it.
     *
     * This is a simplified way to activate SwissPass Mobile in a secure element:
     *
     * - Show AGBs and let the user accept them
     * - Get a token with [SwissPassLogin.requestToken]
     * - Activate SwissPass Mobile with the manager
     *
     * @return the response. Does nothing if SwissPass Mobile is already available.
     */
    suspend fun activateSwissPassMobile(): Response {
        if (isSwissPassMobileAvailable) {
            // already available, nothing to do here
            return SimpleResponse()
        }
        val manager = SwissPassMobileManager.getInstance()
        val accepted = manager.showAGBIfNeeded(settings.swissPassMobileAgbUrl)
        if (!accepted) {
            // the user has not accepted
            return SimpleResponse()
        }
        val tokenResponse = swissPassLoginClient.requestToken()
        // A nonzero errorCode means the token request failed. Wrapping tokenResponse passes the
        // login error on to the caller without calling activate.
        if (tokenResponse.errorCode != 0) {
            return SimpleResponse(tokenResponse)
        }
        // A zero errorCode is taken to mean accessToken is present. If it is null, the !! throws
        // NullPointerException.
        val response = manager.activate(settings, tokenResponse.accessToken!!)
        // start the daily update job after a successful activation
        if (response.errorCode == 0) {
            SwissPassMobileManager.getInstance().startDailyUpdate(settings)
        }
        return response
    }

    /**
     * The daily job is always stopped first, even if the token request or the deactivation fails
     * afterwards.
     */
    suspend fun deactivateSwissPassMobile(): SimpleResponse {
        // first remove the daily updated job
        SwissPassMobileManager.getInstance().stopDailyUpdate()

        val tokenResponse = swissPassLoginClient.requestToken()
        val response = if (tokenResponse.errorCode != 0) {
            // no token available, deactivate with an empty token
            SwissPassMobileManager.getInstance().deactivate(settings, "", true)
        } else {
            SwissPassMobileManager.getInstance()
                .deactivate(settings, tokenResponse.accessToken!!, true)
        }
        return SimpleResponse(response)
    }

    suspend fun requestSwissPassMobileAccountStatus(): AccountStatusResponse {
        val tokenResponse = swissPassLoginClient.requestToken()
        if (tokenResponse.errorCode != 0) {
            return AccountStatusResponse(tokenResponse)
        }
        // The token is checked the same way as in activateSwissPassMobile.
        return SwissPassMobileManager.getInstance()
            .checkSwissPassMobileAccountStatus(settings, tokenResponse.accessToken!!, null)
    }

}
