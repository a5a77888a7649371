package ch.sbb.spc

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson

import org.slf4j.LoggerFactory

internal object SwissPassMobileUpdateNowJob {

    private val LOGGER = LoggerFactory.getLogger(SwissPassMobileUpdateNowJob::class.java)
    private const val SWISSPASS_UPDATE_NOW_JOB = "swisspass_update_now_job"

    /**
     * start the update now job
     *
     * @param context
     * context
     * @param settings
     * settings
     * @param force
     * force update
     */
    fun start(context: Context, settings: SwissPassMobileSettings, force: Boolean) {
        LOGGER.info("start update now")
        val json = Gson().toJson(settings)
        // These keys must match the ones in the daily job, because both requests run
        // SwissPassMobileUpdater.
        val data = Data.Builder()
            .putBoolean(SwissPassMobileUpdater.FORCE_UPDATE, force)
            .putString(SwissPassMobileUpdater.SETTINGS_JSON, json)
            .build()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val updateWorkRequest = OneTimeWorkRequest.Builder(SwissPassMobileUpdater::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .addTag(SWISSPASS_UPDATE_NOW_JOB).build()
        // This is a plain enqueue, not unique work, so each call adds another run. Repeated calls
        // can queue several updates.
        WorkManager.getInstance(context).enqueue(updateWorkRequest)
    }

    /**
     * stops the update now job.
     *
     * @param context
     * application context
     */
    fun stop(context: Context) {
        LOGGER.info("stop update now")
        // This cancels every queued update-now request, since all of them share the tag.
        WorkManager.getInstance(context).cancelAllWorkByTag(SWISSPASS_UPDATE_NOW_JOB)
    }

    /**
     * Starts an immediate background task to update the security element if and
     * only if the security element is expired.
     *
     * @param context
     * the context
     * @param settings
     * the settings
     * @param securityElement
     * the element that is used to check expiration
     * @param force
     * force an update if needed
     *
     * @return true if security element is expired
     */
    fun startIfExpired(
        context: Context, settings: SwissPassMobileSettings,
        securityElement: SwissPassMobileSecurityElement?, force: Boolean
    ): Boolean {
        // A null securityElement is passed on unchanged; the manager decides what it means.
        val expired = SwissPassMobileManager.getInstance().isSecurityElementExpired(securityElement)
        if (expired) {
            start(context, settings, force)
        }
        // true also means an update request was enqueued, because start runs only when the element
        // is expired.
        return expired
    }

}
