// Stand-in for androidx.work (WorkManager), which no registry reachable here serves: only the
// members RelayScheduler and RelayWorker use. Work runs on the main looper, so Robolectric's
// clock drives delays, backoff and periodic repeats.
package androidx.work

import android.content.Context

class WorkerParameters internal constructor()

abstract class ListenableWorker(context: Context, parameters: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    @Volatile internal var stopped = false
    val isStopped: Boolean get() = stopped

    sealed class Result {
        internal object Success : Result()
        internal object Retry : Result()

        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
        }
    }
}

abstract class Worker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    abstract fun doWork(): Result
}

enum class NetworkType { CONNECTED }

enum class BackoffPolicy { EXPONENTIAL }

enum class ExistingWorkPolicy { REPLACE, APPEND_OR_REPLACE }

enum class ExistingPeriodicWorkPolicy { KEEP }

/** The host is always online, so the required network is kept but always met. */
class Constraints private constructor(private val requiredNetworkType: NetworkType?) {
    class Builder {
        private var network: NetworkType? = null
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}
