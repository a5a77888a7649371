/*
 * Schedules and cancels a recurring background update with WorkManager: start hands the settings,
 * as Gson JSON, and the force flag to SwissPassMobileUpdater, run every 24 hours while a network
 * is connected; stop cancels it by tag.
 */
package ch.sbb.spc

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

object SwissPassMobileUpdateDailyJob {

    private val LOGGER = LoggerFactory.getLogger(SwissPassMobileUpdateDailyJob::class.java)
    /**
     * Serves as both unique work name and tag, so start and stop address the same job.
     */
    private const val SWISSPASS_DAILY_JOB = "swisspass_daily_job"

    /**
     * starts the background process for the update job
     *
     * @param context
     * application context
     * @param settings
     * your SwissPass Mobile settings
     * @param force
     * force update
     */
    @JvmStatic
    fun start(
        context: Context,
        settings: SwissPassMobileSettings,
        force: Boolean
    ) {
        LOGGER.info("start daily update")
        // Work input data holds only simple values, so the settings travel as a JSON string.
        val json = Gson().toJson(settings)
        val data = Data.Builder()
            .putBoolean(SwissPassMobileUpdater.FORCE_UPDATE, force)
            .putString(SwissPassMobileUpdater.SETTINGS_JSON, json)
            .build()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            SwissPassMobileUpdater::class.java, 24, TimeUnit.HOURS
        ).setInputData(data)
            .setConstraints(constraints)
            .addTag(SWISSPASS_DAILY_JOB)
            .build()
        // KEEP leaves an already scheduled job in place, so a repeated start with other settings
        // or force changes nothing until stop runs.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SWISSPASS_DAILY_JOB,
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWorkRequest
        )
    }

    /**
     * stops the daily update job.
     *
     * @param context
     * application context
     */
    @JvmStatic
    fun stop(context: Context) {
        LOGGER.info("stop daily update")
        WorkManager.getInstance(context).cancelAllWorkByTag(SWISSPASS_DAILY_JOB)
    }

}
