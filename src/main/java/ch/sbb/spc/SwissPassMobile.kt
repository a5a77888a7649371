package ch.sbb.spc

/**
 * Each server call comes in a suspending form, which may return null, and a deprecated listener
 * form, which takes a non-null listener and hands it a non-null response.
 */
interface SwissPassMobile {

    /**
     * defines whether the display brightness automatically gets adjusted when SwissPassMobile gets opened
     */
    var automaticallyAdjustBrightness: Boolean

    /**
     * returns the latest available info whether SwissPassMobile could be available.
     */
    val isSwissPassMobileAvailable: Boolean

    /**
     * Suspending method which asks the server to check the SwissPassMobile activation status of the
     * current user
     * @return An [AccountStatusResponse] with current SwissPassMobile activation status
     */
    suspend fun requestSwissPassMobileAccountStatus(): AccountStatusResponse?

    /**
     * Asks the server to check the SwissPassMobile activation status of the current user
     * @param listener The listener to be notified about the response
     */
    @Deprecated("Use suspend fun requestSwissPassMobileAccountStatus()")
    fun requestSwissPassMobileAccountStatus(listener: RequestListener<AccountStatusResponse>)

    /**
     * Suspending method which asks the server to activate SwissPassMobile
     * @return A [Response] via which the success or failure of the activation can be determined
     */
    suspend fun requestSwissPassMobileActivation(): Response?

    /**
     * Asks the server to activate SwissPassMobile
     * @param listener The listener to be notified about the response
     */
    @Deprecated("Use suspend fun requestSwissPassMobileActivation()")
    fun requestSwissPassMobileActivation(listener: RequestListener<Response>)

    /**
     * Suspending method which asks the server to deactivate SwissPassMobile
     * @return [Response] via which the success or failure of the deactivation can be determined
     */
    suspend fun requestSwissPassMobileDeactivation(): Response?

    /**
     * Asks the server to deactivate SwissPassMobile
     * @param listener The listener to be notified about the response
     */
    @Deprecated("Use suspend fun requestSwissPassMobileDeactivation()")
    fun requestSwissPassMobileDeactivation(listener: RequestListener<Response>)
}
