package ch.sbb.spc

import android.content.Context
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import java.lang.ref.WeakReference

/**
 * Factory class for creating instances of SwissPassMobileClient and SwissPassLoginClient in an Activity context.
 */
class ClientFactory<T>(context: T) where T : Context, T : LifecycleOwner, T : ViewModelStoreOwner {
    /**
     * Held weakly so the factory does not keep the Activity alive after it is destroyed.
     */
    private val contextRef: WeakReference<T> = WeakReference(context)

    /**
     * Initialize configuration for ActivityResult callback on [ActivityResultRegistryOwner].
     */
    fun <T> initializeActivityResult(context: T) where T : ActivityResultRegistryOwner, T : LifecycleOwner {
        // This T shadows the class parameter, so any registry owner can be passed, not only the
        // factory's context.
        ActivityResultObserver.init(context.activityResultRegistry, context.lifecycle)
    }

    /**
     * Creates a SwissPassLoginClient instance based on the provided settings.
     *
     * @param settings The settings to use for the client.
     *
     * @return The newly created SwissPassLoginClient instance.
     */
    fun createLoginClient(settings: Settings): SwissPassLoginClient {
        // Throws NullPointerException once the context has been collected; create clients while
        // the Activity is alive.
        return SwissPassLoginClient.initialize(
            context = contextRef.get()!!,
            settings = settings
        )
    }

    /**
     * Creates a SwissPassMobileClient instance based on the provided login client.
     *
     * @param loginClient The login client to use for the mobile client.
     *
     * @return The newly created SwissPassMobileClient instance.
     */
    fun createMobileClient(loginClient: SwissPassLogin): SwissPassMobileClient {
        return SwissPassMobileClient.initialize(context = contextRef.get()!!, swissPassLogin = loginClient)
    }

}
