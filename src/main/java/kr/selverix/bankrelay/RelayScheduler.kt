/*
 * Schedules background runs of RelayWorker through WorkManager under three separate unique work
 * names, each requiring a connected network. A periodic 15-minute job is left in place if one
 * already exists. One-off delivery runs queue behind any pending delivery. A delayed retry run is
 * replaced whenever a new retry time arrives. The names are independent, so a delivery and a retry
 * can both be pending at once.
 */
package kr.selverix.bankrelay

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object RelayScheduler {
    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * KEEP leaves an existing periodic request untouched, so repeated calls do not restart its
     * 15-minute period.
     */
    fun ensurePeriodic(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "relay-recovery-v1",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RelayWorker>(15, TimeUnit.MINUTES)
                .setConstraints(network)
                .build()
        )
    }

    /**
     * APPEND_OR_REPLACE chains the run after pending ones, or starts a new chain if the previous
     * one failed or was cancelled; failures back off from 30 seconds, doubling.
     */
    fun enqueue(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "relay-delivery-v1",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<RelayWorker>()
                .setConstraints(network)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    fun retryAt(context: Context, at: Long) {
        // Clamped to between 30 seconds and one day: a past `at` gives 30 000 ms, and an `at` two
        // days ahead gives 86 400 000 ms.
        val delay = (at - System.currentTimeMillis())
            .coerceAtLeast(30_000)
            .coerceAtMost(TimeUnit.DAYS.toMillis(1))
        WorkManager.getInstance(context).enqueueUniqueWork(
            "relay-retry-v1",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<RelayWorker>()
                .setConstraints(network)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
        )
    }
}
