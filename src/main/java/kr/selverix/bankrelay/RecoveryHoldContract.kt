package kr.selverix.bankrelay

import java.util.Locale
import java.util.UUID

/**
 * Rules for holding one device's unsent records while the phone is paired as another device.
 */
internal object RecoveryHoldContract {
    /**
     * Both ids must be canonical lowercase UUIDs, and a device cannot hold records for itself.
     */
    fun permits(from: String, target: String): Boolean =
        from != target && canonical(from) && canonical(target)

    /**
     * The ticket itself is never stored with a hold, only this 64-character lowercase hex hash.
     */
    fun ticketHash(ticket: String): String = EventContract.sha256("recovery-hold:v1\n$ticket")

    private fun canonical(id: String) = runCatching {
        UUID.fromString(id).toString() == id && id == id.lowercase(Locale.ROOT)
    }.getOrDefault(false)
}
