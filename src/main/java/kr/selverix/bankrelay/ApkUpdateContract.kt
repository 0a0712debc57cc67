/*
 * Fetches the update metadata over HTTPS with an 8192-byte cap and passes the body to parse, which
 * enforces a strict schema before building an ApkRelease. Every failed check throws
 * IllegalArgumentException, so a caller gets either a fully checked release or an exception.
 * shouldAutoDownload then compares version codes.
 */
package kr.selverix.bankrelay

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ApkUpdateContract {
    const val BASE = "https://updates.example"
    const val CERTIFICATE = "b0f99f9ce6ae337e5d1a2e792ef15683021ea4e34cee514d263b8487d79a0664"
    const val METADATA_URL = "$BASE/bank-relay-ota/apk-latest.json"

    fun parse(raw: String): ApkRelease {
        require(raw.toByteArray(Charsets.UTF_8).size <= 8192)
        val json = JSONObject(raw)
        // The key set must match exactly, so a missing or extra key is rejected.
        require(
            json.keys().asSequence().toSet() == setOf(
                "applicationId", "versionCode", "versionName", "apkUrl",
                "sha256", "bytes", "certificateSha256",
            )
        )
        require(json.opt("applicationId") == "kr.selverix.bankrelay")
        val code = json.get("versionCode").integer()
        // versionCode is read as a Long, so a value beyond Int is rejected rather than wrapped,
        // and 0 or negative values also fail.
        require(code in 1L..Int.MAX_VALUE)
        val name = json.get("versionName") as? String ?: throw IllegalArgumentException("Failed requirement.")
        require(Regex("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}").matches(name))
        val digest = json.get("sha256") as? String ?: throw IllegalArgumentException("Failed requirement.")
        require(Regex("[0-9a-f]{64}").matches(digest))
        val size = json.get("bytes").integer()
        require(size in 100_000L..67_108_864L)
        require(json.opt("certificateSha256") == CERTIFICATE)
        val url = json.get("apkUrl") as? String ?: throw IllegalArgumentException("Failed requirement.")
        // The APK URL must carry the version name and the first 12 digest characters.
        require(url == "$BASE/sample-bank-relay-$name-${digest.take(12)}.apk")
        return ApkRelease(
            "kr.selverix.bankrelay", code.toInt(), name, url, digest, size,
            CERTIFICATE,
        )
    }

    /**
     * Only Int or Long JSON values pass; doubles, strings and null are rejected.
     */
    private fun Any?.integer(): Long {
        require(this is Int || this is Long)
        return (this as Number).toLong()
    }

    fun fetch(): ApkRelease {
        var connection: HttpsURLConnection? = null
        return try {
            connection = URL(METADATA_URL).openConnection() as HttpsURLConnection
            // Redirects are not followed, so only a direct 200 response is accepted.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "identity")
            // An unknown length reports -1 and passes this check; the read loop still enforces the
            // cap.
            require(connection.responseCode == HttpsURLConnection.HTTP_OK &&
                connection.contentLengthLong <= 8192)
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(2048)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    require(output.size() + read <= 8192)
                    output.write(chunk, 0, read)
                }
            }
            parse(output.toString("UTF-8"))
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * This is true only when the remote version is newer than both the installed and the last
     * offered code; for example, installed 5, offered 6 and remote 6 gives false.
     */
    fun shouldAutoDownload(installed: Int, remote: Int, offered: Int): Boolean =
        remote > installed && remote > offered
}
