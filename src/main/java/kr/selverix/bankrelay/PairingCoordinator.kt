/*
 * Serializes pairing work in one process-wide instance: a single-thread executor runs the calls,
 * and every call holds the repository's deliveryLock, with proposal and recovery also taking
 * pairingLock inside it, always in that order. A plain attempt refuses to move the legacy device
 * to a target that already has a recovery hold unless the link's ticket hash matches that hold. A
 * recovery proposal counts held unsent records for the current device, and recoverPreserving
 * re-derives it under the locks, checks it against what the user confirmed, records the link in
 * the pending journal, prepares the hold and only then runs the exchange.
 */
package kr.selverix.bankrelay

import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.withLock

class PairingCoordinator private constructor(context: Context) {
    /**
     * One thread, so attempts from any screen using this instance run one after another.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val app = context.applicationContext
    private val repository = RelayRepository.get(app)
    private val pending = PendingPairingStore(
        AtomicPairingJournal(File(app.noBackupFilesDir, "pairing-pending.enc")),
        repository.box,
    )
    private val exchange = PairingExchange(pending, PairingInstaller(app, repository), PairingTransport()::redeem)

    /**
     * False both when no pending record exists and when it is already terminal.
     */
    fun hasRecovery() = pending.read()?.terminal == false

    internal fun attempt(link: PairingLink?, manual: Boolean): PairingOutcome = repository.deliveryLock.withLock {
        if (link != null) {
            val current = repository.settings.read()
            // Records held for this device may only be taken over with the ticket they were held for.
            if (current?.deviceId == LEGACY_DEVICE_ID &&
                repository.queue.hasRecoveryHold(LEGACY_DEVICE_ID, link.deviceId) &&
                !repository.queue.recoveryTicketMatches(
                    link.deviceId,
                    RecoveryHoldContract.ticketHash(link.ticket),
                )
            ) {
                return@withLock PairingOutcome(
                    false,
                    "미전송 기록이 있어 연결을 변경할 수 없습니다",
                )
            }
        }
        exchange.execute(link, manual)
    }

    internal fun recoveryProposal(link: PairingLink?): RecoveryHoldProposal? = repository.deliveryLock.withLock {
        synchronized(repository.pairingLock) {
            // Uses the given link, or rebuilds one from the pending journal; with neither there is
            // nothing to propose.
            val resolved = link ?: pending.read()?.let { PairingLink(it.ticket, it.deviceId) } ?: return@withLock null
            val current = repository.settings.read() ?: return@withLock null
            // Proposes only for the relay endpoint and for a device pair that RecoveryHoldContract
            // permits.
            if (current.endpoint != RELAY_ENDPOINT ||
                !RecoveryHoldContract.permits(current.deviceId, resolved.deviceId)
            ) {
                return@withLock null
            }
            val count = repository.queue.recoveryHeldUnsentCount(current.deviceId)
            if (count <= 0) return@withLock null
            RecoveryHoldProposal(
                current.deviceId,
                resolved.deviceId,
                count,
                RecoveryHoldContract.ticketHash(resolved.ticket),
            )
        }
    }

    internal fun recoverPreserving(
        link: PairingLink?,
        expected: RecoveryHoldProposal,
    ): PairingOutcome = try {
        repository.deliveryLock.withLock {
            val resolved = link
                ?: pending.read()?.let { PairingLink(it.ticket, it.deviceId) }
                ?: error("missing_link")
            synchronized(repository.pairingLock) {
                // Rebuilding the proposal here means any change to the device, target or ticket
                // hash since the user confirmed aborts with recovery_changed.
                val current = recoveryProposal(resolved) ?: error("recovery_changed")
                require(
                    current.from == expected.from &&
                        current.target == expected.target &&
                        current.ticketHash == expected.ticketHash,
                ) { "recovery_changed" }
                // The link is journaled and the hold prepared before the exchange, which then runs
                // outside pairingLock but still under deliveryLock.
                pending.prepare(resolved)
                repository.queue.prepareRecoveryHold(
                    current.from,
                    current.target,
                    current.ticketHash,
                )
            }
            exchange.execute(resolved, true)
        }
    } catch (e: Exception) {
        PairingOutcome(
            false,
            "기록을 보관하고 있습니다. 연결 링크를 확인하고 다시 시도해 주세요.",
        )
    }

    companion object {
        private const val LEGACY_DEVICE_ID = "275d270a-864b-4096-8f27-5911d0a6d7b9"
        internal const val RELAY_ENDPOINT = "https://notify-host.example/v1/notifications"

        @Volatile private var instance: PairingCoordinator? = null

        /**
         * Double-checked creation: the volatile read skips locking once an instance exists, and
         * the second check inside the lock prevents two instances.
         */
        fun get(context: Context): PairingCoordinator =
            instance ?: synchronized(this) {
                instance ?: PairingCoordinator(context).also { instance = it }
            }
    }
}
