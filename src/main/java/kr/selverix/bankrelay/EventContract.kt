package kr.selverix.bankrelay

import java.net.URI
import org.json.JSONArray

object EventContract {
    fun sha256(value: String): String = OtaVerifier.sha256(value.toByteArray(Charsets.UTF_8))

    /**
     * An absolute https URL with a host, and no user info or fragment.
     */
    fun isValidEndpoint(endpoint: String): Boolean = runCatching {
        val uri = URI(endpoint)
        uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null && uri.rawFragment == null
    }.getOrDefault(false)

    /**
     * 2 s doubled per attempt up to one hour, never under the server's Retry-After.
     */
    fun retryDelayMs(attempt: Int, retryAfterMs: Long = 0): Long =
        maxOf(minOf(2_000L shl attempt.coerceIn(0, 20), 3_600_000L), retryAfterMs)

    fun classifyHttp(code: Int, acknowledged: Boolean): QueueState = when {
        code in 200..299 && acknowledged -> QueueState.ACKED
        code == 401 || code == 403 -> QueueState.AUTH_ERROR
        code == 408 || code == 429 || code in 500..599 -> QueueState.PENDING
        else -> QueueState.REJECTED
    }

    /**
     * The same notification key and content always give the same fingerprint.
     */
    fun contentFingerprint(keyHash: String, title: String, text: String): String =
        sha256(JSONArray().put(keyHash).put(title).put(text).toString())

    /**
     * Null for a repeat sighting of an event id already stored; otherwise the event to store as
     * observed, also when its content repeats another event's.
     */
    fun preserveObservation(event: RelayEvent, existing: Boolean, duplicate: Boolean): RelayEvent? =
        if (existing) null else event
}
