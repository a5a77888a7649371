/*
 * Handles the deactivate broadcast. It first initializes the manager with the intent's client id
 * if needed. Once the manager is initialized, it runs deactivate in a coroutine.
 * createDeactivateIntent builds the explicit intent this receiver expects, so sender and receiver
 * share one action and extra key.
 */
package ch.sbb.spc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class SwisspassMobileBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        if (intent.action == DEACTIVATE_INTENT) {
            LOGGER.info("got deactivate intent")
            val clientId = intent.getStringExtra(CLIENT_ID)

            run {
                // The `!!` throws if the isInitialized LiveData holds no value yet.
                val isInitialized = SwissPassMobileManager.getInstance().isInitialized.value!!

                if (!isInitialized && null != clientId) {
                    SwissPassMobileManager.getInstance().init(context, clientId)
                }
            }

            // This re-reads the flag after the init attempt. Without a client id, an uninitialized
            // manager stays uninitialized and nothing is deactivated.
            val isInitialized = SwissPassMobileManager.getInstance().isInitialized.value!!
            if (isInitialized) {
                // onReceive returns before deactivate finishes, because the launched coroutine is
                // not tied to the receiver.
                GlobalScope.launch {
                    SwissPassMobileManager.getInstance().deactivate(null, "", true)

                }

            }

        }
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(SwisspassMobileBroadcastReceiver::class.java)
        private const val DEACTIVATE_INTENT = "ch.sbb.spc.action.DEACTIVATE_SWISSPASSMOBILE"
        val CLIENT_ID = "client_id"

        @JvmStatic
        fun createDeactivateIntent(context: Context, clientId: String): Intent {

            return Intent(context, SwisspassMobileBroadcastReceiver::class.java).also {
                it.action = DEACTIVATE_INTENT
                it.putExtra(CLIENT_ID, clientId)
            }
        }

    }
}
