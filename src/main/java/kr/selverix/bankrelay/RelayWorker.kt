/*
 * Drains this device's queue of encrypted events from a WorkManager worker and posts each one to
 * the paired endpoint. It takes the repository's delivery lock and classifies a scope batch. It
 * stops early when there is no pairing, when authentication is blocked or while a throttle is
 * active. Each event is decrypted, checked against the pairing and the deposit scope, posted, and
 * marked with the state its HTTP response maps to. A network failure, a retry status or an auth
 * error ends the loop, after which the worker schedules the next run for the earliest pending
 * attempt; once taken, the lock is released in finally.
 */
package kr.selverix.bankrelay

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class RelayWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {

    override fun doWork(): Result {
        val repository = RelayRepository.get(applicationContext)
        // If the lock is already held, the worker asks WorkManager to retry rather than waiting.
        if (!repository.deliveryLock.tryLock()) return Result.retry()
        return try {
            repository.queue.classifyScopeBatch()
            // Leftover backfill triggers another immediate run, so classification continues batch
            // by batch across runs.
            if (repository.queue.hasScopeBackfill()) RelayScheduler.enqueue(applicationContext)
            // With no pairing there is nothing to deliver, so the run ends as a success without
            // rescheduling.
            val pairing = repository.settings.read() ?: return Result.success()
            if (repository.settings.authenticationBlocked()) {
                repository.queue.blockAuthentication(pairing.deviceId)
                return Result.success()
            }
            val throttleUntil = repository.settings.throttleUntil()
            if (throttleUntil > System.currentTimeMillis()) {
                RelayScheduler.retryAt(applicationContext, throttleUntil)
                return Result.success()
            }

            var workerItems = 0
            // Caps a run at 50 passes and also stops when WorkManager stops the worker; the
            // counter rises before next(), and an empty queue breaks out.
            while (!isStopped && workerItems < WORKER_ITEM_LIMIT) {
                workerItems += 1
                val event = repository.queue.next(pairing.deviceId, System.currentTimeMillis()) ?: break
                val decoded = try {
                    repository.queue.decrypt(event)
                } catch (e: Exception) {
                    // A box that cannot be decrypted is rejected permanently rather than retried.
                    repository.queue.update(event.id, QueueState.REJECTED, "local_decryption_error")
                    continue
                }
                // The payload must name the paired device and its own queue row, so a box stored
                // under another row or device is never posted.
                if (decoded.deviceId != pairing.deviceId || decoded.eventId != event.id) {
                    repository.queue.update(event.id, QueueState.REJECTED, "local_identity_error")
                    continue
                }
                if (!DepositScope.includes(decoded)) {
                    repository.queue.markOutsideScope(event.id)
                    continue
                }
                val response = try {
                    repository.transport.post(pairing, EventJson.encode(decoded))
                } catch (e: Exception) {
                    // The backoff grows with event.attempt, and delayUntil throttles the whole
                    // queue, not just this event, before the loop ends.
                    val retryAt = RelayTransport.after(
                        System.currentTimeMillis(),
                        EventContract.retryDelayMs(event.attempt),
                    )
                    repository.queue.update(event.id, QueueState.PENDING, "network_retry", retryAt)
                    repository.settings.delayUntil(retryAt)
                    RelayScheduler.retryAt(applicationContext, retryAt)
                    break
                }
                // 3xx responses are rejected outright instead of being passed to classifyHttp.
                val state = if (response.code in 300..399) {
                    QueueState.REJECTED
                } else {
                    EventContract.classifyHttp(
                        response.code,
                        EventJson.acknowledged(response.body, event.id),
                    )
                }
                when (state) {
                    QueueState.ACKED -> {
                        repository.queue.update(event.id, state, EventJson.safeStatus(response.body))
                    }
                    QueueState.REJECTED -> {
                        repository.queue.update(event.id, state, "http_${response.code}")
                    }
                    // The block flag makes later runs stop at the authenticationBlocked check
                    // until it is cleared.
                    QueueState.AUTH_ERROR -> {
                        repository.settings.setAuthenticationBlocked(true)
                        repository.queue.blockAuthentication(pairing.deviceId)
                        repository.settings.setNotice("authentication_required")
                        break
                    }
                    QueueState.PENDING -> {
                        // A server-supplied retryAfterMs feeds the delay alongside the attempt
                        // count.
                        val retryAt = RelayTransport.after(
                            System.currentTimeMillis(),
                            EventContract.retryDelayMs(event.attempt, response.retryAfterMs),
                        )
                        repository.queue.update(event.id, state, "http_${response.code}_retry", retryAt)
                        repository.settings.delayUntil(retryAt)
                        RelayScheduler.retryAt(applicationContext, retryAt)
                        break
                    }
                }
            }
            val nextAttempt = repository.queue.earliestAttempt(pairing.deviceId)
            if (nextAttempt != null) {
                // Runs again at once only if the earliest attempt is due and no throttle is
                // active; e.g. nextAttempt = now−1000 and throttle = now+5000 schedule at
                // now+5000.
                if (nextAttempt <= System.currentTimeMillis() &&
                    repository.settings.throttleUntil() <= System.currentTimeMillis()
                ) {
                    RelayScheduler.enqueue(applicationContext)
                } else {
                    RelayScheduler.retryAt(
                        applicationContext,
                        maxOf(nextAttempt, repository.settings.throttleUntil()),
                    )
                }
            }
            Result.success()
        } catch (e: Exception) {
            repository.settings.setNotice("local_storage_error")
            Result.retry()
        } finally {
            repository.deliveryLock.unlock()
        }
    }

    private companion object {
        const val WORKER_ITEM_LIMIT = 50
    }
}
