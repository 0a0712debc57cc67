/*
 * Sends JSON requests over HTTPS to the paired endpoint with the bearer token and returns each
 * response as an HttpReply. post carries every request, and history, historyDetails and
 * diagnoseTyped only build action-specific bodies for it. post limits request bodies to 16 KiB and
 * response bodies to 32 KiB, does not follow redirects, and converts Retry-After into
 * milliseconds. diagnose appends a Korean auto-credit status line to the health message. The
 * companion holds overflow-safe time arithmetic.
 */
package kr.selverix.bankrelay

import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class RelayTransport {
    fun post(pairing: Pairing, body: String): HttpReply {
        require(EventContract.isValidEndpoint(pairing.endpoint))
        // The cast throws ClassCastException if the URL opens anything other than an HTTPS
        // connection.
        val connection = (URL(pairing.endpoint).openConnection() as HttpsURLConnection)
        try {
            // A redirect comes back as a 3xx reply, so the Authorization header is sent only to
            // the configured endpoint.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${pairing.token}")
            val bytes = body.toByteArray(Charsets.UTF_8)
            // The limit counts UTF-8 bytes rather than characters: 6 000 Hangul syllables are 18
            // 000 bytes and throw IllegalArgumentException before anything is written.
            require(bytes.size <= 16 * 1024)
            // Fixed-length mode sends a Content-Length header instead of chunking.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }

            val code = connection.responseCode
            // Codes of 400 and above carry their body on errorStream, which can be null and then
            // yields an empty response.
            val stream = if (code < 400) connection.inputStream
                else connection.errorStream
            val response = stream?.use { source ->
                // One extra byte detects bodies above the 32 KiB limit.
                val buffer = ByteArray(32 * 1024 + 1)
                var used = 0
                // Loops because read may return fewer bytes than requested, stopping at end of
                // stream or when all 32 769 buffer bytes are filled.
                while (used < buffer.size) {
                    val read = source.read(buffer, used, buffer.size - used)
                    if (read < 0) break
                    used += read
                }
                if (used > 32 * 1024) {
                    throw IllegalArgumentException("response_too_large")
                }
                String(buffer, 0, used, Charsets.UTF_8)
            }.orEmpty()
            // An HTTP-date Retry-After value is measured against the current time.
            return HttpReply(
                code,
                response,
                parseRetryAfter(
                    connection.getHeaderField("Retry-After"),
                    System.currentTimeMillis()
                )
            )
        } finally {
            // Runs on every exit path, including the size checks and I/O exceptions.
            connection.disconnect()
        }
    }

    internal fun history(pairing: Pairing, before: JSONObject?): HttpReply {
        // before is the paging cursor; null is sent as JSON null, so the key is always present.
        val body = JSONObject().put("action", "history")
            .put("deviceId", pairing.deviceId).put("limit", 30)
            .put("before", before ?: JSONObject.NULL).toString()
        return post(pairing, body)
    }

    internal fun historyDetails(
        pairing: Pairing,
        before: JSONObject?,
        query: String? = null,
        pageSize: Int = 5
    ): HttpReply {
        val body = JSONObject().put("action", "history_details")
            .put("deviceId", pairing.deviceId).also {
                // A pageSize outside 1..5 throws IllegalArgumentException before any request is
                // made.
                require(pageSize in 1..5)
                it.put("limit", pageSize)
            }
            .put("before", before ?: JSONObject.NULL)
        // q is added only when a query is given, after normalization by HistorySearchQuery.
        query?.let { body.put("q", HistorySearchQuery.normalize(it)) }
        return post(pairing, body.toString())
    }


    internal fun diagnoseTyped(
        pairing: Pairing,
        onRetryAfter: (Long) -> Unit
    ): DiagnosticResult {
        val body = JSONObject().put("action", "health")
            .put("deviceId", pairing.deviceId)
            .put("connectionContext", true)
            .toString()
        val reply = post(pairing, body)
        // A 429 without a usable header still reports a wait, and maxOf sets a 30-second floor: a
        // 5-second header reports 30 000 ms and a 120-second one reports 120 000 ms.
        if (reply.retryAfterMs > 0 || reply.code == 429) {
            onRetryAfter(maxOf(30_000L, reply.retryAfterMs))
        }
        return DiagnosticContract.fromReply(reply, pairing.deviceId, true)
    }

    fun diagnose(pairing: Pairing, onRetryAfter: (Long) -> Unit): String {
        val result = diagnoseTyped(pairing, onRetryAfter)
        // Auto-credit counts as on only when explicitly true; false or null both give the off line
        // that asks for an administrator check.
        val setup = if (result.state == DiagnosticState.SUCCESS) {
            "\n자동 충전 ${
                if (result.autoCreditEnabled == true) "켜짐" else "꺼짐 — 관리자 확인 필요"
            }"
        } else ""
        return result.message + setup
    }

    companion object {
        /**
         * Saturates at Long.MAX_VALUE instead of overflowing, and treats a negative delay as zero,
         * so after(1_000, -50) is 1_000.
         */
        fun after(now: Long, delay: Long): Long {
            return if (delay > Long.MAX_VALUE - now) Long.MAX_VALUE
                else (now + delay.coerceAtLeast(0))
        }

        fun parseRetryAfter(value: String?, now: Long): Long {
            val header = value ?: return 0
            // Delta-seconds form: "120" gives 120 000 ms, zero or negative gives 0, and values
            // above Long.MAX_VALUE / 1000 saturate instead of overflowing.
            header.trim().toLongOrNull()?.let {
                return if (it <= 0) 0 else if (it > Long.MAX_VALUE / 1000) Long.MAX_VALUE
                    else it * 1000
            }
            // Otherwise the value is read as an RFC 1123 date relative to now; a past date gives
            // 0, and so does text that fails to parse.
            return runCatching {
                val date = ZonedDateTime.parse(
                    header,
                    DateTimeFormatter.RFC_1123_DATE_TIME
                ).toInstant().toEpochMilli()
                (date - now).coerceAtLeast(0)
            }.getOrDefault(0)
        }
    }
}
