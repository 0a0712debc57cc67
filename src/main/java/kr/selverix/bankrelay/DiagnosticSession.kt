/*
 * Keeps the latest diagnostic per identity behind synchronized methods. A sequence counter
 * advances on an identity change, on begin and on pause, so complete accepts only the newest
 * ticket.
 */
package kr.selverix.bankrelay

internal class DiagnosticSession {
    private var identity: String? = null
    private var sequence = 0L
    private var pending: DiagnosticTicket? = null
    private var result = DiagnosticResult(DiagnosticState.UNKNOWN,
        "연결 진단을 실행해 주세요.")

    @Synchronized
    fun snapshot(current: String?): DiagnosticResult {
        bind(current)
        return result
    }

    private fun bind(current: String?) {
        // A new identity resets the result to UNKNOWN and drops any pending ticket.
        if (identity == current) return
        identity = current
        sequence++
        pending = null
        result = DiagnosticResult(DiagnosticState.UNKNOWN, "연결 진단을 실행해 주세요.")
    }

    @Synchronized
    fun begin(current: String?): DiagnosticTicket {
        bind(current)
        result = DiagnosticResult(DiagnosticState.CHECKING, "연결을 확인하고 있습니다.")
        // The increment comes after bind, so each ticket is unique. For example, a new identity
        // moves the sequence from 4 to 5, and begin then moves it to 6.
        sequence++
        return DiagnosticTicket(sequence).also { pending = it }
    }

    @Synchronized
    fun complete(ticket: DiagnosticTicket, value: DiagnosticResult, current: String?): Boolean {
        bind(current)
        // DiagnosticTicket is not a data class, so != compares references; the sequence must also
        // still match.
        if (pending != ticket || ticket.sequence != sequence) return false
        result = value
        pending = null
        return true
    }

    @Synchronized
    fun pause() {
        // Invalidates any outstanding ticket, and a check still in progress reverts to UNKNOWN.
        sequence++
        pending = null
        if (result.state == DiagnosticState.CHECKING) {
            result = DiagnosticResult(
                DiagnosticState.UNKNOWN, "연결 진단을 다시 실행해 주세요.")
        }
    }
}
