/*
 * Diagnostic states, each paired with the lowercase string that json() writes.
 */
package kr.selverix.bankrelay

internal enum class DiagnosticState(val wire: String) {
    UNKNOWN("unknown"),
    CHECKING("checking"),
    SUCCESS("success"),
    ERROR("error"),
    WAITING("waiting")
}
