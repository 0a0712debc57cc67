/*
 * Turns the HTTP reply from a connection check into a DiagnosticResult. Status codes are tested in
 * a fixed priority order, then the health acknowledgement, then the optional connection block,
 * which must pass a strict shape check before it becomes a SUCCESS. identity hashes a pairing's
 * endpoint, device id and token into one value, or gives null without a pairing.
 */
package kr.selverix.bankrelay

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

internal object DiagnosticContract {
    /**
     * The three fields are joined with newlines before hashing, so a change in any one of them
     * gives a different identity.
     */
    fun identity(pairing: Pairing?) = pairing?.let {
        EventContract.sha256(
            it.endpoint + "\n" + it.deviceId + "\n" + it.token)
    }
    fun fromReply(reply: HttpReply, deviceId: String,
            requireConnection: Boolean = false) =
            when {
        // Order matters: authentication failures win first, then rate limiting. A 200 reply with
        // retryAfterMs 5000 therefore yields WAITING, while a 401 with a retry delay still yields
        // ERROR.
        reply.code == 401 || reply.code == 403 -> DiagnosticResult(DiagnosticState.ERROR,
            "기기 인증을 확인해야 합니다. 새 연결 링크를 확인해 주세요.")
        reply.code == 429 || reply.retryAfterMs > 0L -> DiagnosticResult(DiagnosticState.WAITING,
            "서버가 지정한 대기시간 뒤에 다시 진단해 주세요.")
        // Redirects are caught before the generic non-2xx branch, so a 302 gets the
        // changed-address message instead of "HTTP 302".
        reply.code in 300..399 -> DiagnosticResult(DiagnosticState.ERROR,
            "연결 주소가 변경됐습니다. 관리자에게 확인해 주세요.")
        reply.code !in 200..299 -> DiagnosticResult(DiagnosticState.ERROR,
            "연결 확인 실패 (HTTP ${reply.code}).")
        // Only a 2xx body that healthAcknowledged accepts for this deviceId reaches the parsing
        // below.
        !EventJson.healthAcknowledged(reply.body, deviceId) ->
            DiagnosticResult(DiagnosticState.ERROR, "서버의 기기·계좌 인증 응답을 확인해야 합니다.")
        else -> {
            val root = JSONObject(reply.body)
            // A missing or malformed connection block turns into an error result
            val connection = runCatching {
                if (!root.has("connection")) {
                    // When requireConnection is set, a missing block fails this require and
                    // becomes the error result; otherwise the connection is null and SUCCESS
                    // carries none.
                    require(!requireConnection)
                    null
                } else validateConnection(root.getJSONObject("connection"), deviceId)
            }
            // Success also records the server's autoCreditEnabled flag and the current time as an
            // ISO-8601 instant string.
            connection.map {
                DiagnosticResult(
                DiagnosticState.SUCCESS,
                "연결·기기 인증을 확인했습니다. 계좌 끝자리 1145",
                root.getBoolean("autoCreditEnabled"),
                Instant.now().toString(), it)
            }.getOrDefault(
            DiagnosticResult(DiagnosticState.ERROR,
                "서버의 연결 역할 응답을 확인해야 합니다."))
        }
    }

    /**
     * The key set must equal these seven names exactly, so an extra or a missing key fails.
     * requestId is the device id passed to fromReply.
     */
    private fun validateConnection(value: JSONObject, requestId: String): JSONObject {
        require(value.keys().asSequence().toSet() == setOf(
            "wireDeviceId", "wireLabel", "effectiveDeviceId", "effectiveLabel",
            "aliasApplied", "priorityRole", "physicalDeviceVerified"))
        val wire = value.id("wireDeviceId")
        val effective = value.id("effectiveDeviceId")
        // id() returns lowercase, so this comparison ignores the case of the requested device id.
        require(wire == requestId.lowercase())
        // Labels must be non-empty, bounded in length and free of control characters
        listOf("wireLabel", "effectiveLabel").forEach {
            val label = value.get(it)
            // Both limits apply: at most 80 code points and at most 320 UTF-8 bytes. The character
            // check rejects C0 controls, DEL and the C1 range.
            require(label is String && label.isNotEmpty() &&
                label.codePointCount(0, label.length) <= 80 &&
                label.toByteArray(Charsets.UTF_8).size <= 320 &&
                label.none { character ->
                    character.code < 0x20 || character.code in 0x7F..0x9F
                })
        }
        // aliasApplied must be a real Boolean that is true exactly when the wire and effective ids
        // differ.
        require(value.opt("aliasApplied") is Boolean &&
            (value.getBoolean("aliasApplied") == (wire != effective)))
        require(value.opt("priorityRole") in setOf(
            "primary", "fallback", "unassigned"))
        // Only the literal Boolean false passes; true, a string or a missing value fails.
        require(value.opt("physicalDeviceVerified") == false)
        // Re-parsing the string form gives a separate copy, so the stored result does not share
        // the reply's object.
        return JSONObject(value.toString())
    }

    // Accepts only canonical UUID strings and returns them lowercased
    private fun JSONObject.id(name: String) = (get(name) as? String)?.also {
        // Comparing the round-tripped string with the lowercased input rejects non-canonical forms
        // such as unpadded groups, because toString pads them. Parse exceptions count as false. A
        // non-string value throws the same message that require uses.
        require(runCatching { UUID.fromString(it).toString() == it.lowercase() }
            .getOrDefault(false))
    }?.lowercase() ?: throw IllegalArgumentException("Failed requirement.")
}
