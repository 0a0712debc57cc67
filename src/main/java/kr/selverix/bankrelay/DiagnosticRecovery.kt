/*
 * Builds the user-facing text for a diagnostic and runs the recovery steps for a successful,
 * current check.
 */
package kr.selverix.bankrelay

internal object DiagnosticRecovery {
    fun nativeMessage(result: DiagnosticResult): String {
        val connection = result.connection
        // A non-success state or a missing connection leaves the message unchanged.
        if (connection == null || result.state != DiagnosticState.SUCCESS) return result.message
        val role = when {
            // An applied alias takes precedence over priorityRole; an unrecognised role falls back
            // to the plain message.
            connection.opt("aliasApplied") == true ->
                "복구 대체 연결 · 기기2 우선 연결 아님"
            connection.opt("priorityRole") == "primary" -> "기기2 우선 연결"
            connection.opt("priorityRole") == "fallback" -> "기존 보조 연결"
            connection.opt("priorityRole") == "unassigned" -> "우선 연결 미지정"
            else -> return result.message
        }
        return result.message + "\n송신 연결: ${connection.getString("wireLabel")}" +
            "\n처리 연결: ${connection.getString("effectiveLabel")}\n$role" +
            "\n연결 등록 기준입니다. 실제 폰·입금 수신은 별도 확인하세요."
    }

    /**
     * Runs retry, clear and enqueue in that order only when the check is current and successful,
     * and returns whether they ran.
     */
    inline fun recover(result: DiagnosticResult, current: Boolean,
            retry: () -> Unit, clear: () -> Unit, enqueue: () -> Unit) =
        if (current && result.state == DiagnosticState.SUCCESS) {
            retry()
            clear()
            enqueue()
            true
        } else false
}
