package kr.selverix.bankrelay

import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID

/**
 * A connection link's ticket and device id, both validated; the device id is kept lowercase.
 */
data class PairingLink(val ticket: String, val deviceId: String) {
    override fun toString(): String = "PairingLink(redacted)"

    companion object {
        private val TICKET = Regex("[A-Za-z0-9_-]{43,128}")

        /**
         * Accepts only selverix-bank-relay://connect. The extras win over the link's query.
         */
        fun parse(url: String, ticket: String?, device: String?): PairingLink {
            val uri = URI(url)
            require(uri.scheme == "selverix-bank-relay" && uri.rawAuthority == "connect" &&
                uri.rawPath.isNullOrEmpty() && uri.rawFragment == null) { "link" }
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
            val value = ticket ?: query["ticket"]
            val id = device ?: query["device"]
            require(value != null && TICKET.matches(value)) { "ticket" }
            require(id != null && UUID.fromString(id).toString() == id.lowercase(Locale.ROOT)) { "device" }
            return PairingLink(value, id.lowercase(Locale.ROOT))
        }
    }
}
