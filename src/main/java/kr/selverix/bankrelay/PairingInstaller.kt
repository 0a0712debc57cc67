package kr.selverix.bankrelay

import android.content.Context

/**
 * Installs a redeemed pairing into the app's settings and starts delivery for it.
 */
internal class PairingInstaller(
    private val context: Context,
    private val repository: RelayRepository,
) : PairingTarget {
    override fun preflight(deviceId: String) {
        // Unsent records of another device may only stay behind when a recovery hold keeps them.
        check(!repository.queue.hasUnheldUnsentOtherDevice(deviceId)) { PairingExchange.BLOCKED }
    }

    override fun <T> withOwnership(action: () -> T): T = synchronized(repository.pairingLock) { action() }

    override fun currentToken(deviceId: String): String? =
        repository.settings.read()?.takeIf { it.deviceId == deviceId }?.token

    override fun install(pending: PendingPairing) {
        repository.settings.save(PairingCoordinator.RELAY_ENDPOINT, pending.deviceId, pending.token)
        repository.settings.setAuthenticationBlocked(false)
        repository.settings.setNotice("")
        if (repository.queue.recoveryTicketMatches(pending.deviceId, RecoveryHoldContract.ticketHash(pending.ticket))) {
            repository.queue.recoveryComplete(pending.deviceId)
        }
        RelayScheduler.ensurePeriodic(context)
        RelayScheduler.enqueue(context)
    }
}
