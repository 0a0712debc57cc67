/*
 * Validates relay history responses given as JSON text and returns them as HistoryPage values,
 * throwing from require or error on any mismatch. parse checks the top-level envelope, each
 * history item and an optional continuation cursor. parseDetails checks a richer item form that
 * carries detection data and device lists, validates its own cursor, then strips detection and
 * sends a rebuilt summary through parse so envelope and item fields are validated once. Private
 * JSONObject extensions enforce exact key sets, integer types, bounded nullable strings and
 * parseable instants.
 */
package kr.selverix.bankrelay

import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object HistoryJson {
    /**
     * Event ids must be exactly 64 lowercase hex characters; uppercase hex fails.
     */
    private val eventId = Regex("[0-9a-f]{64}")
    /**
     * Shared by item status and detection processingStatus.
     */
    private val statuses = setOf("pending_match", "needs_review", "credited", "manual_approved", "cancelled")

    fun parse(raw: String, deviceId: String): HistoryPage {
        // The limit counts UTF-8 bytes rather than chars and is checked before any parsing.
        require(raw.toByteArray(Charsets.UTF_8).size <= 32768)
        val json = JSONObject(raw)
        // The object's key set must match these names exactly; a missing or extra key fails
        // regardless of order.
        json.keys("authenticated", "deviceId", "status", "autoCreditEnabled", "serverTime", "items", "nextCursor")
        // Comparing opt results with == means authenticated must be the Boolean true, so the
        // string "true" fails.
        require(
            json.opt("authenticated") == true &&
                json.opt("deviceId") == deviceId &&
                json.opt("status") == "connected"
        )
        require(json.opt("autoCreditEnabled") is Boolean)
        val serverTime = json.timestamp("serverTime")
        val array = json.get("items") as? JSONArray ?: error("items")
        // Thirty is also the full page size that the cursor check below requires.
        require(array.length() <= 30)
        // Collects ids so a repeated eventId in one page makes add return false and fails.
        val ids = HashSet<String>()
        val items = buildList {
            for (index in 0 until array.length()) {
                val item = array.get(index) as? JSONObject ?: error("item")
                item.keys("eventId", "depositorName", "amount", "accountSuffix", "postedAt", "receivedAt", "status", "reason", "matchedNickname", "creditedBuddies", "automaticCredit")
                require(item.opt("eventId") is String && eventId.matches(item.getString("eventId")) && ids.add(item.getString("eventId")))
                item.nullableString("depositorName", 512)
                if (item.get("amount") != JSONObject.NULL) {
                    // The bound is 2^53, so accepted amounts stay exact as doubles; zero and
                    // negatives fail.
                    require(item.integer("amount") in 1L..<9_007_199_254_740_992L)
                }
                item.get("accountSuffix").let { require(it == JSONObject.NULL || (it is String && Regex("""[0-9]{4}""").matches(it))) }
                item.timestamp("postedAt")
                item.timestamp("receivedAt")
                require(item.opt("status") is String && item.getString("status") in statuses)
                item.get("reason").let { require(it == JSONObject.NULL || (it is String && Regex("[a-z0-9_:-]{1,128}").matches(it))) }
                item.nullableString("matchedNickname", 512)
                // Unlike amount, creditedBuddies cannot be null, because integer rejects
                // JSONObject.NULL.
                require(item.integer("creditedBuddies") in 0L..<9_007_199_254_740_992L)
                require(item.opt("automaticCredit") is Boolean)
                // automaticCredit true is allowed only on a credited item.
                require(!item.getBoolean("automaticCredit") || item.getString("status") == "credited")
                // A nonzero count is allowed only on credited or manual_approved items, so
                // pending_match with 2 fails.
                require(item.getString("status") in setOf("credited", "manual_approved") || item.integer("creditedBuddies") == 0L)
                // Round-tripping through toString makes each returned item independent of the
                // parsed tree.
                add(JSONObject(item.toString()))
            }
        }
        // nextCursor must be present; JSONObject.NULL marks the last page.
        val cursor = when (val value = json.get("nextCursor")) {
            JSONObject.NULL -> {
                null
            }
            else -> {
                val candidate = value as? JSONObject ?: error("cursor")
                candidate.keys("receivedAt", "eventId")
                candidate.timestamp("receivedAt")
                require(candidate.opt("eventId") is String && eventId.matches(candidate.getString("eventId")))
                // A cursor is accepted only on a full page of 30 and must repeat the last item's
                // eventId and receivedAt as identical strings.
                require(
                    items.size == 30 &&
                        candidate.getString("eventId") == items.last().getString("eventId") &&
                        candidate.getString("receivedAt") == items.last().getString("receivedAt")
                )
                JSONObject(candidate.toString())
            }
        }
        return HistoryPage(
            items = items,
            nextCursor = cursor,
            autoCreditEnabled = json.getBoolean("autoCreditEnabled"),
            serverTime = serverTime
        )
    }

    /**
     * pageSize caps the item count and sets the count a cursor page must have.
     */
    fun parseDetails(raw: String, deviceId: String, pageSize: Int = 5): HistoryPage {
        require(pageSize in 1..5)
        require(raw.toByteArray(Charsets.UTF_8).size <= 32768)
        val json = JSONObject(raw)
        // Envelope keys are not checked here; parse checks them later on the summary.
        val array = json.get("items") as? JSONArray ?: error("items")
        require(array.length() <= pageSize)
        val publicItems = JSONArray()
        val detailedItems = buildList {
            for (index in 0 until array.length()) {
                val item = array.get(index) as? JSONObject ?: error("item")
                item.keys(
                    "eventId", "depositorName", "amount", "accountSuffix", "postedAt", "receivedAt",
                    "status", "reason", "matchedNickname", "creditedBuddies", "automaticCredit", "detection"
                )
                val detection = item.get("detection") as? JSONObject ?: error("detection")
                detection.keys(
                    "deviceCount", "devicesTruncated", "firstSeenAt", "lastSeenAt",
                    "processingStatus", "processedAt", "devices"
                )
                require(detection.integer("deviceCount") in 1L..<9_007_199_254_740_992L)
                require(detection.opt("devicesTruncated") is Boolean)
                val firstSeen = detection.timestamp("firstSeenAt")
                val lastSeen = detection.timestamp("lastSeenAt")
                // Equal instants pass; only firstSeenAt later than lastSeenAt fails.
                require(!Instant.parse(firstSeen).isAfter(Instant.parse(lastSeen)))
                require(
                    detection.opt("processingStatus") is String &&
                        detection.getString("processingStatus") in statuses
                )
                if (detection.get("processedAt") != JSONObject.NULL) {
                    detection.timestamp("processedAt")
                }
                val devices = detection.get("devices") as? JSONArray ?: error("devices")
                require(devices.length() in 1..8)
                // With deviceCount 10 and 8 listed devices, devicesTruncated must be true; with 3
                // and 3 it must be false.
                require(
                    detection.integer("deviceCount") >= devices.length() &&
                        detection.getBoolean("devicesTruncated") ==
                            (detection.integer("deviceCount") > devices.length())
                )
                val knownDeviceIds = HashSet<String>()
                for (deviceIndex in 0 until devices.length()) {
                    val device = devices.get(deviceIndex) as? JSONObject ?: error("device")
                    device.keys("deviceId", "label", "firstSeenAt", "lastSeenAt", "source")
                    val rawDeviceId = device.get("deviceId").let { value ->
                        require(value is String)
                        // Only canonical UUID text is accepted; case is ignored.
                        val canonical = runCatching {
                            // Comparing the round-tripped UUID with the lowercased input rejects
                            // forms UUID.fromString tolerates but does not print back, and a parse
                            // exception becomes false.
                            UUID.fromString(value).toString() == value.lowercase(Locale.ROOT)
                        }.getOrDefault(false)
                        require(canonical)
                        value.lowercase(Locale.ROOT)
                    }
                    // Duplicates are found after lowercasing, so the same UUID in two cases fails.
                    require(knownDeviceIds.add(rawDeviceId))
                    device.nullableString("label", 320)
                    // nullableString allows null, so this extra check makes the label mandatory.
                    require(!device.isNull("label"))
                    val deviceFirstSeen = device.timestamp("firstSeenAt")
                    val deviceLastSeen = device.timestamp("lastSeenAt")
                    require(!Instant.parse(deviceFirstSeen).isAfter(Instant.parse(deviceLastSeen)))
                    require(device.opt("source") is String && device.getString("source") in setOf("live", "recovered"))
                }
                // The public copy drops detection so parse's item key set, which lacks that key,
                // matches.
                publicItems.put(JSONObject(item.toString()).apply { remove("detection") })
                add(JSONObject(item.toString()))
            }
        }
        val cursor = when (val value = json.get("nextCursor")) {
            JSONObject.NULL -> null
            else -> {
                val candidate = value as? JSONObject ?: error("cursor")
                candidate.keys("receivedAt", "eventId")
                candidate.timestamp("receivedAt")
                require(candidate.opt("eventId") is String && eventId.matches(candidate.getString("eventId")))
                require(
                    detailedItems.size == pageSize &&
                        candidate.getString("eventId") == detailedItems.last().getString("eventId") &&
                        candidate.getString("receivedAt") == detailedItems.last().getString("receivedAt")
                )
                JSONObject(candidate.toString())
            }
        }
        // The remaining fields are validated by parse on a copy stripped of detection data.
        val summary = JSONObject(json.toString())
            .put("items", publicItems)
            .put("nextCursor", JSONObject.NULL)
            .toString()
        // autoCreditEnabled and serverTime come from parse; items and cursor are swapped for the
        // detailed ones.
        return parse(summary, deviceId).copy(items = detailedItems, nextCursor = cursor)
    }

    private fun JSONObject.keys(vararg names: String) {
        val actual = keys().asSequence().toSet()
        require(actual == names.toSet())
    }

    private fun JSONObject.integer(name: String): Long {
        val value = get(name)
        // Only Int or Long stored values pass; JSONObject.NULL, strings and other types fail.
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    /**
     * Null passes; otherwise the string must be non-empty, fit max UTF-8 bytes and contain no C0
     * control, DEL or C1 character.
     */
    private fun JSONObject.nullableString(name: String, max: Int) {
        val value = get(name)
        require(
            value == JSONObject.NULL || (
                value is String &&
                    value.isNotEmpty() &&
                    value.toByteArray().size <= max &&
                    value.none { it.code < 32 || it.code in 127..159 }
                )
        )
    }

    private fun JSONObject.timestamp(name: String): String {
        val value = get(name)
        // The value is returned as the original text, not the parsed Instant, so callers can
        // compare strings exactly.
        require(value is String && value.length <= 40 && runCatching { Instant.parse(value) }.isSuccess)
        return value
    }
}
