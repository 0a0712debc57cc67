/*
 * Holds a pairing's ticket, device id and token, plus its retry time and terminal state. toString
 * hides every field.
 */
package kr.selverix.bankrelay

internal data class PendingPairing(
    val ticket: String,
    val deviceId: String,
    val token: String,
    val retryAt: Long = 0,
    val terminal: Boolean = false,
    val terminalReason: String = "",
) {
    override fun toString(): String = "PendingPairing(redacted)"
}
