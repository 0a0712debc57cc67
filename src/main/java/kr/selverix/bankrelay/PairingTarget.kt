/*
 * Declares what a pairing flow needs from its target: a device check, a run-under-ownership
 * wrapper, token lookup and install.
 */
package kr.selverix.bankrelay

internal interface PairingTarget {
    fun preflight(deviceId: String)
    fun <T> withOwnership(action: () -> T): T
    fun currentToken(deviceId: String): String?
    fun install(pending: PendingPairing)
}
