/*
 * Fetches the manifest and the UI assets over HTTPS. It allows only fixed URL shapes, follows no
 * redirects, uses 8-second timeouts and enforces byte limits.
 */
package kr.selverix.bankrelay

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class OtaDownloader {
    companion object {
        private const val MANIFEST = OtaVerifier.MANIFEST_URL
        private const val HTML_PREFIX = OtaVerifier.ASSET_BASE
    }

    fun manifest(): ByteArray = get(MANIFEST, OtaVerifier.MAX_MANIFEST_BYTES)

    /**
     * The limit is the smaller of the manifest's byte count and MAX_ASSET_BYTES.
     */
    fun asset(manifest: OtaManifest): ByteArray = get(manifest.assetUrl, minOf(manifest.bytes, OtaVerifier.MAX_ASSET_BYTES))

    private fun get(url: String, limit: Int): ByteArray {
        // Only the manifest and versioned UI assets under the OTA prefix may be fetched.
        require(url == MANIFEST || Regex("${Regex.escape(HTML_PREFIX)}ui-[1-9][0-9]*-[0-9a-f]{64}\\.html").matches(url))
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "GET"
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", if (url.endsWith(".json")) "application/json" else "text/html")
            // Requesting identity encoding makes the counted bytes the raw body.
            connection.setRequestProperty("Accept-Encoding", "identity")
            require(connection.responseCode == 200) { "ota_http" }
            // An unknown length is reported as -1 and passes this check, so the read loop enforces
            // the limit instead.
            require(connection.contentLengthLong <= limit) { "ota_size" }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check runs before each write, so output never grows past limit.
                    require(output.size() + read <= limit) { "ota_size" }
                    output.write(buffer, 0, read)
                }
                return output.toByteArray()
            }
        } finally {
            // disconnect runs in finally, so it also happens on failure.
            connection.disconnect()
        }
    }
}
