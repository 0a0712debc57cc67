package kr.selverix.bankrelay

import org.json.JSONObject

object EventJson {
    private val KEYS = setOf("eventId", "deviceId", "notificationKeyHash", "title", "text", "capturedAtMs")
    private val STATUS = Regex("[a-z0-9_:-]{0,64}")

    /**
     * The stored and the sent form of an event.
     */
    fun encode(event: RelayEvent): String = JSONObject()
        .put("eventId", event.eventId)
        .put("deviceId", event.deviceId)
        .put("notificationKeyHash", event.notificationKeyHash)
        .put("title", event.title)
        .put("text", event.text)
        .put("capturedAtMs", event.capturedAtMs)
        .toString()

    fun decode(raw: String): RelayEvent {
        val json = JSONObject(raw)
        require(json.keys().asSequence().toSet() == KEYS)
        val captured = json.get("capturedAtMs")
        require(captured is Int || captured is Long)
        return RelayEvent(
            json.get("eventId") as String,
            json.get("deviceId") as String,
            json.get("notificationKeyHash") as String,
            json.get("title") as String,
            json.get("text") as String,
            (captured as Number).toLong(),
        )
    }

    fun acknowledged(body: String, eventId: String): Boolean = runCatching {
        JSONObject(body).let { it.opt("eventId") == eventId && it.opt("accepted") == true }
    }.getOrDefault(false)

    /**
     * The reply's status when it fits a queue outcome, else empty.
     */
    fun safeStatus(body: String): String = runCatching {
        (JSONObject(body).opt("status") as? String)?.takeIf { STATUS.matches(it) }
    }.getOrNull().orEmpty()

    fun healthAcknowledged(body: String, deviceId: String): Boolean = runCatching {
        JSONObject(body).let {
            it.opt("authenticated") == true && it.opt("deviceId") == deviceId && it.opt("status") == "connected"
        }
    }.getOrDefault(false)
}
