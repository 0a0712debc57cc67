/*
 * Carries one pairing attempt's result: whether it connected, a message, and a retry time that
 * defaults to 0.
 */
package kr.selverix.bankrelay

internal data class PairingOutcome(
    val connected: Boolean,
    val message: String,
    val retryAt: Long = 0,
)
