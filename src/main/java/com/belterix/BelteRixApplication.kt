/*
 * Runs process-wide setup at app start: a crash logger is chained in front of whatever default
 * uncaught-exception handler already exists, then a sync-queue recovery runs in the background.
 * Recovery runs once per version, and that version is stored in a private preferences file.
 */
package com.belterix

import android.app.Application
import android.content.Context
import android.util.Log
import com.belterix.data.repository.RepositoryProvider
import com.belterix.sync.SyncWorker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BelteRixApplication : Application() {
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope. The scope is never
     * cancelled, so it lasts as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        installCrashLogger()
        recoverSafelyAfterUpgrade()
    }

    private fun installCrashLogger() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                File(filesDir, CRASH_LOG_FILE).appendText(
                    buildString {
                        appendLine("time=${System.currentTimeMillis()} thread=${thread.name}")
                        appendLine(Log.getStackTraceString(throwable))
                        appendLine()
                    },
                )
            }
            Log.e(TAG, "Uncaught exception on ${thread.name}", throwable)
            // Passing the exception to the previous handler keeps the platform's normal crash
            // handling.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    // Runs the sync queue recovery once per version; the version is recorded even if recovery fails.
    private fun recoverSafelyAfterUpgrade() {
        val preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentVersion = 26
        // The default of 0 means a fresh install also runs recovery once.
        if (preferences.getInt(KEY_LAST_VERSION_CODE, 0) == currentVersion) return
        appScope.launch {
            runCatching {
                RepositoryProvider.create(this@BelteRixApplication).recoverStartupSyncQueue()
                // The worker is only enqueued when recovery returns without throwing.
                SyncWorker.enqueue(this@BelteRixApplication)
            }.onFailure {
                Log.e(TAG, "Upgrade recovery failed for version $currentVersion", it)
            }.also {
                preferences.edit().putInt(KEY_LAST_VERSION_CODE, currentVersion).apply()
            }
        }
    }

    companion object {
        private const val TAG = "BelteRixApp"
        private const val PREFS_NAME = "belterix_runtime"
        private const val KEY_LAST_VERSION_CODE = "last_version_code"
        private const val CRASH_LOG_FILE = "crash_log.txt"
    }
}
