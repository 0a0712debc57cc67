package kr.selverix.bankrelay

import org.json.JSONObject

/**
 * Redeems one connection ticket: the pending journal is written before the phone's token leaves
 * the phone, and cleared only after the pairing is installed.
 */
internal class PairingExchange(
    private val pending: PendingPairingStore,
    private val target: PairingTarget,
    private val redeem: (PendingPairing) -> HttpReply,
) {
    fun execute(link: PairingLink?, manual: Boolean): PairingOutcome = try {
        run {
            val resolved = link ?: pending.read()?.let { PairingLink(it.ticket, it.deviceId) }
                ?: return@run PairingOutcome(false, "연결 링크를 확인해 주세요")
            // A link that already paired answers connected without a second redeem.
            if (pending.completed(resolved, target.currentToken(resolved.deviceId))) {
                return@run PairingOutcome(true, CONNECTED)
            }
            target.preflight(resolved.deviceId)
            val prepared = pending.prepare(resolved)
            if (prepared.terminal) return@run PairingOutcome(false, EXPIRED)
            val now = System.currentTimeMillis()
            if (!manual && prepared.retryAt > now) {
                return@run PairingOutcome(false, WAIT, prepared.retryAt)
            }
            pending.confirmDurable(prepared)
            val reply = try {
                redeem(prepared)
            } catch (e: Exception) {
                return@run postpone(prepared, 0, now)
            }
            when {
                reply.code in 200..299 && accepted(reply.body, prepared.deviceId) -> {
                    target.withOwnership {
                        target.install(prepared)
                        pending.clearAfterSave(prepared)
                    }
                    PairingOutcome(true, CONNECTED)
                }
                reply.code in 400..499 && reply.code != 429 && reply.retryAfterMs <= 0 -> {
                    pending.postpone(prepared, now, terminal = true, reason = "expired")
                    PairingOutcome(false, EXPIRED)
                }
                else -> postpone(prepared, reply.retryAfterMs, now)
            }
        }
    } catch (e: Exception) {
        PairingOutcome(false, if (e.message == BLOCKED) BLOCKED else "연결하지 못했습니다. 다시 시도해 주세요.")
    }

    private fun postpone(prepared: PendingPairing, retryAfterMs: Long, now: Long): PairingOutcome {
        val retryAt = RelayTransport.after(now, EventContract.retryDelayMs(0, retryAfterMs))
        pending.postpone(prepared, retryAt)
        return PairingOutcome(false, WAIT, retryAt)
    }

    private fun accepted(body: String, deviceId: String) = runCatching {
        JSONObject(body).let { it.opt("deviceId") == deviceId && it.opt("status") == "connected" }
    }.getOrDefault(false)

    companion object {
        const val BLOCKED = "미전송 기록이 있어 연결을 변경할 수 없습니다"
        private const val CONNECTED = "연결되었습니다"
        private const val EXPIRED = "연결 링크가 만료되었거나 이미 사용되었습니다. 새 연결 링크를 받아 주세요."
        private const val WAIT = "서버에 연결하지 못했습니다. 잠시 후 다시 시도해 주세요."
    }
}
