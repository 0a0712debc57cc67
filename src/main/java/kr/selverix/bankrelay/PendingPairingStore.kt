/*
 * Keeps at most one pending pairing, plus a note of the last completed one, in a single JSON
 * record that is encrypted under a fixed domain and stored in the journal. Each public method is
 * synchronized. Each one re-reads, decrypts and version-checks the record, so no state stays in
 * memory between calls. A pairing is created or reused, then rewritten while retries are
 * postponed, and finally swapped for identity values that completed() can match later.
 */
package kr.selverix.bankrelay

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

internal class PendingPairingStore(
    private val journal: PairingJournal,
    private val box: EventCipher,
    private val createToken: () -> String = {
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
    },
) {
    companion object {
        private const val DOMAIN = "pairing-pending:v1"
    }

    @Synchronized
    fun read(): PendingPairing? = pending(record())

    @Synchronized
    fun prepare(link: PairingLink): PendingPairing {
        // This re-parses the link against the fixed scheme only to validate it, and the parsed
        // result is discarded.
        PairingLink.parse("selverix-bank-relay://connect", link.ticket, link.deviceId)
        val record = record()
        val existing = pending(record)
        if (existing != null) {
            // The same ticket returns the stored pairing with its original token, so repeated
            // calls for one link do not mint new tokens.
            if (existing.ticket == link.ticket) {
                require(existing.deviceId == link.deviceId) { "pending_identity" }
                return existing
            }
            // Only an expired pending pairing may be replaced by a new one
            require(existing.terminal && existing.terminalReason == "expired") { "pending_exists" }
        }
        // The token must be 43 URL-safe characters, which is the length of 32 bytes in unpadded
        // Base64: 256 bits divided into 6-bit characters, rounded up.
        val token = createToken()
        require(Regex("[A-Za-z0-9_-]{43}").matches(token))
        return PendingPairing(link.ticket, link.deviceId, token).also {
            record.put("pending", encode(it))
            save(record)
        }
    }

    // The retry time only moves forward from value's own time: 5000 with until set to 3000 stays
    // 5000. A non-terminal call clears the terminal flag and its reason.
    @Synchronized
    fun postpone(
        value: PendingPairing,
        until: Long,
        terminal: Boolean = false,
        reason: String = "",
    ) {
        val record = record()
        requireSame(pending(record), value)
        record.put(
            "pending",
            encode(
                value.copy(
                    retryAt = maxOf(value.retryAt, until),
                    terminal = terminal,
                    terminalReason = if (terminal) reason else "",
                ),
            ),
        )
        save(record)
    }

    // This rewrites the unchanged record after confirming the entry still matches, so check
    // reports whether a journal commit succeeds.
    @Synchronized
    fun confirmDurable(value: PendingPairing) {
        val record = record()
        requireSame(pending(record), value)
        save(record)
    }

    // The raw token leaves the record here. Only box.identity values of the ticket and token
    // remain, next to the device id.
    @Synchronized
    fun clearAfterSave(value: PendingPairing) {
        val record = record()
        requireSame(pending(record), value)
        record.remove("pending")
        record.put(
            "completed",
            JSONObject()
                .put("ticketId", box.identity(value.ticket))
                .put("deviceId", value.deviceId)
                .put("tokenId", box.identity(value.token)),
        )
        save(record)
    }

    // This is true only when a token is given, nothing is pending, and all three completed fields
    // match.
    @Synchronized
    fun completed(link: PairingLink, currentToken: String?): Boolean {
        if (currentToken == null) return false
        val record = record()
        if (pending(record) != null) return false
        val completed = record.optJSONObject("completed") ?: return false
        return completed.optString("deviceId") == link.deviceId &&
            completed.optString("ticketId") == box.identity(link.ticket) &&
            completed.optString("tokenId") == box.identity(currentToken)
    }

    // With no journal data, a fresh version-1 record is built and is stored only when a later save
    // runs.
    private fun record(): JSONObject {
        val bytes = journal.read() ?: return JSONObject().put("version", 1)
        return JSONObject(box.decrypt(bytes, DOMAIN)).also {
            require(it.getInt("version") == 1)
        }
    }

    // Stored fields are checked like new ones, so a malformed entry throws rather than reading as
    // null.
    private fun pending(record: JSONObject): PendingPairing? {
        val source = record.optJSONObject("pending") ?: return null
        val link = PairingLink.parse(
            "selverix-bank-relay://connect",
            source.getString("ticket"),
            source.getString("deviceId"),
        )
        val token = source.getString("token")
        require(Regex("[A-Za-z0-9_-]{43}").matches(token))
        return PendingPairing(
            ticket = link.ticket,
            deviceId = link.deviceId,
            token = token,
            retryAt = source.getLong("retryAt"),
            terminal = source.getBoolean("terminal"),
            terminalReason = source.optString("terminalReason"),
        )
    }

    private fun encode(value: PendingPairing): JSONObject =
        JSONObject()
            .put("ticket", value.ticket)
            .put("deviceId", value.deviceId)
            .put("token", value.token)
            .put("retryAt", value.retryAt)
            .put("terminal", value.terminal)
            .put("terminalReason", value.terminalReason)

    // Timing and terminal fields are not compared, so a postponed copy still matches. A missing
    // entry fails.
    private fun requireSame(current: PendingPairing?, expected: PendingPairing) {
        require(
            current?.ticket == expected.ticket &&
                current.deviceId == expected.deviceId &&
                current.token == expected.token,
        ) { "pending_changed" }
    }

    // A false commit throws IllegalStateException with pending_storage.
    private fun save(record: JSONObject) {
        check(journal.commit(box.encrypt(record.toString(), DOMAIN))) {
            "pending_storage"
        }
    }
}
