// Stand-in for androidx.work (WorkManager), which no registry reachable here serves: unique
// work with its policies, initial delay, retry with backoff and periodic repeat, run on the main
// looper.
package androidx.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

class WorkRequest internal constructor(
    internal val worker: Class<out ListenableWorker>,
    internal val constraints: Constraints?,
    internal val initialDelayMs: Long,
    internal val backoffMs: Long,
    internal val periodMs: Long,
) {
    class Builder(private val worker: Class<out ListenableWorker>, private val periodMs: Long) {
        private var constraints: Constraints? = null
        private var initialDelayMs = 0L
        private var backoffMs = 30_000L

        fun setConstraints(value: Constraints) = apply { constraints = value }
        fun setInitialDelay(delay: Long, unit: TimeUnit) = apply { initialDelayMs = unit.toMillis(delay) }
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) = apply { backoffMs = unit.toMillis(delay) }
        fun build() = WorkRequest(worker, constraints, initialDelayMs, backoffMs, periodMs)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = WorkRequest.Builder(W::class.java, 0)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    WorkRequest.Builder(W::class.java, unit.toMillis(interval))

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    /** Unique name to its chain; the head is the work that is scheduled or running. */
    private val chains = HashMap<String, ArrayDeque<Job>>()

    private inner class Job(val name: String, val request: WorkRequest) : Runnable {
        var attempt = 0
        var cancelled = false
        var running: ListenableWorker? = null

        override fun run() {
            if (cancelled) return
            val worker = request.worker.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters()) as Worker
            running = worker
            val result = try { worker.doWork() } finally { running = null }
            if (cancelled) return
            when {
                // Exponential backoff: the delay doubles with each retry, up to five hours.
                result == ListenableWorker.Result.retry() ->
                    handler.postDelayed(this, minOf(request.backoffMs shl minOf(attempt++, 20), 18_000_000L))
                request.periodMs > 0 -> {
                    attempt = 0
                    handler.postDelayed(this, request.periodMs)
                }
                else -> synchronized(this@WorkManager) {
                    val chain = chains.getValue(name)
                    chain.removeFirst()
                    chain.firstOrNull()?.let(::schedule)
                }
            }
        }

        fun cancel() {
            cancelled = true
            running?.stopped = true
            handler.removeCallbacks(this)
        }
    }

    private fun schedule(job: Job) {
        handler.postDelayed(job, job.request.initialDelayMs)
    }

    @Synchronized
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: WorkRequest) {
        val chain = chains.getOrPut(name) { ArrayDeque() }
        // A finished chain is already empty, so APPEND_OR_REPLACE starts new work at once.
        if (policy == ExistingWorkPolicy.REPLACE) {
            chain.forEach { it.cancel() }
            chain.clear()
        }
        chain.addLast(Job(name, request))
        if (chain.size == 1) schedule(chain.first())
    }

    @Synchronized
    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: WorkRequest) {
        val chain = chains.getOrPut(name) { ArrayDeque() }
        // KEEP: an existing periodic schedule stays as it is.
        if (chain.isNotEmpty()) return
        chain.addLast(Job(name, request))
        schedule(chain.first())
    }

    companion object {
        private var instance: WorkManager? = null

        /** One instance per application; a new application (a new test) starts empty. */
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
