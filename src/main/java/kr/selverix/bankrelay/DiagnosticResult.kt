/*
 * An immutable diagnostic outcome. confirmed maps SUCCESS to true, ERROR to false and every other
 * state to null, while json() writes absent optional fields as explicit JSON null, so every key is
 * always present.
 */
package kr.selverix.bankrelay

import org.json.JSONObject

internal data class DiagnosticResult(
    val state: DiagnosticState,
    val message: String,
    val autoCreditEnabled: Boolean? = null,
    val checkedAt: String? = null,
    val connection: JSONObject? = null) {
    val confirmed: Boolean? get() = when (state) { DiagnosticState.SUCCESS -> true
        DiagnosticState.ERROR -> false; else -> null }
    fun json() = JSONObject().put("state", state.wire)
        .put("message", message)
        .put("autoCreditEnabled", autoCreditEnabled ?: JSONObject.NULL)
        .put("checkedAt", checkedAt ?: JSONObject.NULL).put("connection", connection ?: JSONObject.NULL)
}
