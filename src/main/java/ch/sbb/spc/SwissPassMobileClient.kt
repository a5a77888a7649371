/*
 * Provides the SwissPass Mobile API as one process-wide client that initialize creates and
 * instance returns. Construction stores the settings, sets up the task manager with the settings
 * and login, and captures the lifecycle scope of the context's lifecycle owner. The suspend
 * requests delegate straight to the task manager, while the deprecated listener variants launch
 * those same suspend calls on Dispatchers.IO inside that scope and hand the result to the
 * listener. Calling instance before initialize throws.
 */
package ch.sbb.spc

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import ch.sbb.spc.extensions.getLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwissPassMobileClient private constructor(
    context: Context,
    settings: SwissPassMobileSettings,
    swissPassLogin: SwissPassLogin,
) : SwissPassMobile {
    /**
     * lifecycleScope is cancelled when its lifecycle is destroyed, so a listener-based request
     * still running then never reaches its listener.
     */
    private val lifecycleScope: LifecycleCoroutineScope

    init {
        this.lifecycleScope = context.getLifecycleOwner().lifecycleScope

        // Settings are stored before the task manager is initialized with the same settings.
        SettingsProvider.setSwissPassMobileSettings(context, settings)
        SwissPassMobileTaskManager.init(context, settings, swissPassLogin)
    }

    override var automaticallyAdjustBrightness: Boolean = true

    /**
     * Read from the task manager on every access, not cached.
     */
    override val isSwissPassMobileAvailable: Boolean
        get() = SwissPassMobileTaskManager.isSwissPassMobileAvailable

    override suspend fun requestSwissPassMobileActivation(): Response =
        SwissPassMobileTaskManager.activateSwissPassMobile()

    override suspend fun requestSwissPassMobileDeactivation(): Response =
        SwissPassMobileTaskManager.deactivateSwissPassMobile()

    override suspend fun requestSwissPassMobileAccountStatus(): AccountStatusResponse =
        SwissPassMobileTaskManager.requestSwissPassMobileAccountStatus()

    @Deprecated("Use suspend fun requestSwissPassMobileAccountStatus()")
    override fun requestSwissPassMobileAccountStatus(listener: RequestListener<AccountStatusResponse>) {
        // The listener is called on an IO dispatcher thread, not the main thread, so callers that
        // update views must switch threads themselves.
        lifecycleScope.launch(Dispatchers.IO) {
            val response: AccountStatusResponse = requestSwissPassMobileAccountStatus()

            listener.onResult(response)
        }
    }

    @Deprecated("Use suspend fun requestSwissPassMobileActivation()")
    override fun requestSwissPassMobileActivation(listener: RequestListener<Response>) {
        lifecycleScope.launch(Dispatchers.IO) {
            val response = requestSwissPassMobileActivation()

            listener.onResult(response)
        }
    }

    @Deprecated("Use suspend fun requestSwissPassMobileDeactivation()")
    override fun requestSwissPassMobileDeactivation(listener: RequestListener<Response>) {
        lifecycleScope.launch(Dispatchers.IO) {
            val response: Response = requestSwissPassMobileDeactivation()

            listener.onResult(response)
        }
    }

    companion object {
        private lateinit var client: SwissPassMobileClient

        /**
         * Synchronized so concurrent calls run one after another; every call builds a new client
         * from the login's environment and re-runs settings and task manager setup, replacing the
         * previous client.
         */
        @Synchronized
        internal fun initialize(
            context: Context,
            swissPassLogin: SwissPassLogin,
        ): SwissPassMobileClient {
            val settings = SwissPassMobileSettings(swissPassLogin.environment)

            client = SwissPassMobileClient(context, settings, swissPassLogin)
            return client
        }

        @JvmStatic
        val instance: SwissPassMobileClient
            /**
             * Returns the SwissPassMobileClient
             *
             * @return [SwissPassMobileClient]
             */
            get() {
                // Guards against use before initialize; the lateinit field would otherwise throw
                // its own uninitialized-property error.
                if (!::client.isInitialized) {
                    throw IllegalStateException(
                        "Must initialize SwissPassMobileClient before using getInstance()",
                    )
                }
                return client
            }
    }
}
