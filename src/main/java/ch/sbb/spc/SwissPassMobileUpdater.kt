/*
 * Runs as a background worker that refreshes the security element when it is due or when a forced
 * update is requested. The settings arrive as JSON in the worker's input data and are parsed once,
 * during construction. doWork hands off to prepareResult, which fails if there are no settings and
 * initializes the task manager if needed. Unless the update is forced, it returns success early
 * when the manager reports that no update is needed. Otherwise it requests a login token and
 * passes it with the settings to updateSecurityElement, and a nonzero error code from either step
 * gives failure.
 */
package ch.sbb.spc

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import kotlinx.coroutines.coroutineScope
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class SwissPassMobileUpdater(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(
    context,
    workerParams
) {

    companion object {
        internal const val SETTINGS_JSON = "settings_json"
        internal const val FORCE_UPDATE = "force_update"
        private val LOGGER: Logger = LoggerFactory.getLogger(SwissPassMobileUpdater::class.java)
    }

    private val forceUpdate: Boolean = workerParams.inputData.getBoolean(FORCE_UPDATE, false)
    /**
     * Starts as failure and is overwritten with the outcome of each doWork run.
     */
    private var workerResult = Result.failure()
    private var settings: SwissPassMobileSettings? = null

    init {
        val settingsJson = workerParams.inputData.getString(SETTINGS_JSON)
        // If the string is missing or empty, settings stays null, and prepareResult turns that
        // into a failure result.
        if (!settingsJson.isNullOrEmpty()) {
            this.settings = Gson().fromJson(
                settingsJson,
                SwissPassMobileSettings::class.java
            )
        }
    }

    override suspend fun doWork(): Result = coroutineScope {
        workerResult = prepareResult()
        LOGGER.info("updater: done $workerResult")
        workerResult
    }

    private suspend fun prepareResult(): Result {
        LOGGER.info("updater: start")
        this.settings ?: run {
            LOGGER.error("updater: Settings null")
            return Result.failure()
        }
        if (!SwissPassMobileTaskManager.isInitialized) {
            SwissPassMobileTaskManager.init(
                context,
                settings!!,
                SwissPassLoginClient.instance
            )
        }
        // With the force flag set, the manager's check is skipped, so a caller can demand an
        // update even when none is reported as due.
        if (!forceUpdate && !SwissPassMobileManager.getInstance().isSecurityElementUpdateNeeded) {
            LOGGER.info("updater: SecurityElement update is not needed")
            return Result.success()
        }
        val swissPassLogin = SwissPassLoginClient.instance
        val accessTokenResponse = swissPassLogin.requestToken()
        val accessToken = accessTokenResponse.accessToken
        // The access token is used only when errorCode is 0, and it is then asserted non-null.
        if (accessTokenResponse.errorCode != 0) {
            return Result.failure()
        } else {
            val updateResult =
                SwissPassMobileManager.getInstance().updateSecurityElement(settings!!,
                    accessToken!!
                )
            if (updateResult.errorCode != 0) {
                return Result.failure()
            }
        }
        return Result.success()
    }
}
