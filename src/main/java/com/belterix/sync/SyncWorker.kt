/*
 * A WorkManager worker that pushes pending financial mutations through the repository, records
 * timing in SyncStateStore, and sends telemetry that includes a snapshot of the device's network
 * and battery. The companion schedules two named jobs, both needing a connected network. One is a
 * one-time run that replaces any queued run, and the other is a 15-minute periodic run that is
 * kept if it already exists. doWork records the attempt, syncs, and then records success. An
 * IOException asks WorkManager to retry, and any other exception ends the run as a failure.
 */
package com.belterix.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.belterix.data.repository.Repository
import com.belterix.data.repository.RepositoryProvider
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit

class SyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Lazy, so the repository is built only when doWork first uses it. It is built from the
     * application context.
     */
    private val repository by lazy {
        RepositoryProvider.createForWorker(applicationContext)
    }

    private val syncStateStore by lazy {
        SyncStateStore(applicationContext)
    }

    companion object {
        const val UNIQUE_WORK_NAME = "belterix_sync_v1"
        private const val UNIQUE_PERIODIC_WORK_NAME = "belterix_sync_periodic_v1"

        /**
         * Ensures the periodic schedule exists, then also asks for an immediate run.
         */
        fun enqueue(context: Context) {
            enqueuePeriodic(context)
            enqueueNow(context)
        }

        fun enqueueNow(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
                .build()

            // REPLACE cancels any queued or running one-time sync under this name before adding
            // the new request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        fun enqueuePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
                .build()

            // KEEP leaves an existing periodic job untouched, so calling this again does not
            // restart its 15-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /**
         * Cancels both the one-time job and the periodic job by their unique names.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_PERIODIC_WORK_NAME)
        }
    }

    override suspend fun doWork(): Result {
        val startedAtMillis = System.currentTimeMillis()
        val startedAt = Instant.ofEpochMilli(startedAtMillis).toString()
        // The attempt is stored before any work starts, so it is recorded even when the sync later
        // throws.
        syncStateStore.recordSyncAttempt(startedAt)
        return try {
            repository.syncPendingFinancialMutations()
            val durationMillis = System.currentTimeMillis() - startedAtMillis
            // Reads the clock a second time, so finishedAt can be a few milliseconds later than
            // start plus duration.
            val finishedAt = Instant.ofEpochMilli(System.currentTimeMillis()).toString()
            syncStateStore.recordSyncSuccess(finishedAt, durationMillis)
            // This call is inside the try. An exception it throws is handled by the catch blocks
            // below, even though success has already been stored.
            repository.reportSyncTelemetry(
                environment = telemetryEnvironment(),
                lastSyncAttemptAt = startedAt,
                lastSuccessfulSyncAt = finishedAt,
                lastSyncDurationMs = durationMillis
            )
            Result.success()
        } catch (e: IOException) {
            // Network failures are retried with backoff.
            repository.reportSyncTelemetry(
                environment = telemetryEnvironment(),
                lastSyncAttemptAt = startedAt,
                syncErrorCode = "NETWORK_IO",
                syncErrorMessage = e.message
            )
            Result.retry()
        } catch (e: Exception) {
            // Any other exception is not retried. Its simple class name, such as
            // "IllegalStateException", becomes the error code.
            repository.reportSyncTelemetry(
                environment = telemetryEnvironment(),
                lastSyncAttemptAt = startedAt,
                syncErrorCode = e::class.java.simpleName,
                syncErrorMessage = e.message
            )
            Result.failure()
        }
    }

    private fun telemetryEnvironment(): Repository.DeviceTelemetryEnvironment {
        // The safe cast yields null when the service is unavailable, which leads to "offline"
        // below.
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = connectivityManager?.activeNetwork
        val capabilities = if (connectivityManager != null && network != null) {
            connectivityManager.getNetworkCapabilities(network)
        } else {
            null
        }
        // Checks run in order, so a network that has both Wi-Fi and VPN transports is reported as
        // "wifi".
        val networkType = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "mobile"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
            // An active network with none of the listed transports becomes "other". No network or
            // no capabilities becomes "offline".
            capabilities != null -> "other"
            else -> "offline"
        }
        // Passing a null receiver only reads the last sticky battery broadcast; nothing is
        // registered.
        val batteryIntent: Intent? = applicationContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        // If there is no intent, the status is null, which matches neither constant, so isCharging
        // is false.
        val isCharging = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            .let { status ->
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            }
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Example: a level of 45 on a scale of 50 gives 90. A missing or invalid level or scale
        // gives null.
        val batteryPct = if (level >= 0 && scale > 0) ((level * 100f) / scale).toInt() else null
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Null when there is no PowerManager. True when the app is not exempt from battery
        // optimizations.
        val batteryOptimizationRestricted = powerManager?.let {
            !it.isIgnoringBatteryOptimizations(applicationContext.packageName)
        }
        return Repository.DeviceTelemetryEnvironment(
            networkType = networkType,
            batteryOptimization = batteryOptimizationRestricted,
            isCharging = isCharging,
            batteryPercent = batteryPct
        )
    }
}
