/*
 * Sends a pending pairing's device id, ticket and token as a JSON POST to the relay's redeem
 * endpoint over HTTPS. It returns the status code, a reply body capped at 4096 bytes and the
 * parsed Retry-After value. Each call opens its own connection, and the finally block disconnects
 * it on success and on failure.
 */
package kr.selverix.bankrelay

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class PairingTransport {
    fun redeem(pending: PendingPairing): HttpReply {
        val connection = URL("https://relay.example/v1/pairing/redeem")
            .openConnection() as HttpsURLConnection
        return try {
            // With redirects off, a 3xx status is returned to the caller as the reply instead of
            // being followed.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")

            val body = JSONObject()
                .put("deviceId", pending.deviceId)
                .put("ticket", pending.ticket)
                .put("token", pending.token)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // The exact UTF-8 byte count is declared up front, so the body is streamed with a
            // known length and is not chunked.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }

            val code = connection.responseCode
            // Statuses of 400 and above are read from the error stream. If the chosen stream is
            // null, the body becomes an empty string.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val reply = stream?.use { input ->
                // Read one byte past the limit to detect oversized replies
                val buffer = ByteArray(4097)
                var count = 0
                while (count < buffer.size) {
                    val part = input.read(buffer, count, buffer.size - count)
                    if (part < 0) break
                    count += part
                }
                // A count of 4097 can only mean the reply was larger than 4096 bytes, so it fails
                // here with IllegalArgumentException.
                require(count <= 4096)
                OtaVerifier.utf8(buffer.copyOf(count))
            } ?: ""
            HttpReply(code, reply, RelayTransport.parseRetryAfter(
                connection.getHeaderField("Retry-After"),
                System.currentTimeMillis()
            ))
        } finally {
            connection.disconnect()
        }
    }
}
