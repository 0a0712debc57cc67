/*
 * Tracks paged transaction-history loading for one pairing and drops stale results by checking
 * sequence and identity tokens. A caller gets a HistoryRequest from begin(), does the fetch, then
 * reports back through complete() or fail() with that same request. Only the request still held in
 * pending, with a matching sequence and identity, changes state. bind() resets everything when the
 * pairing changes, pause() cancels any request in flight, and snapshot() exposes the state as
 * JSON. Every public method is synchronized on the instance.
 */
package kr.selverix.bankrelay

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimum gap in milliseconds between non-append starts; 0 turns the check off.
 */
internal class RelayHistoryState(
    private var refreshIntervalMs: Long = 0L,
) {
    /**
     * Bumped on a pairing change, on each begin and on pause, so any older request stops matching
     * in current().
     */
    private var sequence = 0L
    private var state = "unconfigured"
    private var items = emptyList<JSONObject>()
    private var cursor: JSONObject? = null
    private var error = ""
    private var updatedAt: String? = null
    private var automatic: Boolean? = null
    private var identity: String? = null
    /**
     * At most one request is outstanding; begin returns null while this is set.
     */
    private var pending: HistoryRequest? = null
    /**
     * Start time of the last refresh (non-append begin), used by the throttle and by
     * nextAllowedAt.
     */
    private var lastStart: Long? = null

    companion object {
        /**
         * Hashes endpoint, deviceId and token joined by newlines, so a change to any of the three
         * counts as a new pairing.
         */
        private fun identityOf(pairing: Pairing): String =
            EventContract.sha256("${pairing.endpoint}\n${pairing.deviceId}\n${pairing.token}")
    }

    @Synchronized
    fun configureRefreshInterval(value: Long) {
        // Same 0..300000 range that RelayRuntimeConfig allows for manualRefreshIntervalMs.
        require(value in 0..300_000)
        refreshIntervalMs = value
    }

    @Synchronized
    fun bind(pairing: Pairing?) {
        val next = pairing?.let { identityOf(it) }
        // An unchanged identity keeps all state, so begin can call bind every time.
        if (identity == next) return
        identity = next
        sequence += 1
        pending = null
        lastStart = null
        items = emptyList()
        cursor = null
        updatedAt = null
        automatic = null
        error = ""
        // A bound pairing with nothing loaded yet reports "unsupported"; no pairing reports
        // "unconfigured".
        state = if (next == null) "unconfigured" else "unsupported"
    }

    @Synchronized
    fun begin(
        pairing: Pairing,
        append: Boolean,
        now: Long,
        throttleUntil: Long = 0,
    ): HistoryRequest? {
        // If the pairing changed, bind has already cleared pending, so the new request is not
        // blocked by the old one.
        bind(pairing)
        if (pending != null) return null
        if (throttleUntil > now) {
            state = "rate_limited"
            error = "서버 대기시간 뒤에 다시 확인해 주세요."
            return null
        }
        if (refreshIntervalMs > 0 && !append) {
            val previous = lastStart
            // A clock that moved backwards also counts as too soon. Example: interval 10000,
            // lastStart 1000, now 8000 gives 7000 < 10000, so the call is rate_limited.
            if (previous != null && (now < previous || now - previous < refreshIntervalMs)) {
                state = "rate_limited"
                error = "잠시 후 다시 확인해 주세요."
                return null
            }
        }
        // Appending needs a cursor and fewer than 300 items; at the cap only the message is set
        // and state is left as it was.
        if (append && (cursor == null || items.size >= 300)) {
            if (items.size >= 300) {
                error = "최신 300건까지 표시합니다. 새로고침하면 최신 내역부터 확인합니다."
            }
            return null
        }
        // Only a refresh records lastStart, so paging does not restart the throttle window.
        if (!append) lastStart = now
        state = "loading"
        error = ""
        sequence += 1
        val request = HistoryRequest(
            sequence = sequence,
            identity = checkNotNull(identity),
            append = append,
            cursor = if (append) cursor?.let { JSONObject(it.toString()) } else null,
        )
        pending = request
        return request
    }

    @Synchronized
    fun complete(request: HistoryRequest, page: HistoryPage, now: Long) {
        if (!current(request)) return
        val source = if (request.append) items + page.items else page.items
        // distinctBy keeps the first copy of an eventId, so items already held win over repeats in
        // the new page; the list is then capped at 300 and copied.
        val unique = source.distinctBy { it.getString("eventId") }
            .take(300)
            .map { JSONObject(it.toString()) }
        items = unique
        // At the cap the cursor is dropped, so later append calls return null.
        cursor = if (items.size >= 300) null
            else page.nextCursor?.let { JSONObject(it.toString()) }
        automatic = page.autoCreditEnabled
        updatedAt = Instant.ofEpochMilli(now).toString()
        state = "ready"
        error = if (items.size >= 300) {
            "최신 300건까지 표시합니다. 새로고침하면 최신 내역부터 확인합니다."
        } else {
            ""
        }
        pending = null
    }

    @Synchronized
    fun fail(request: HistoryRequest, failureState: String, message: String) {
        if (!current(request)) return
        // Checked only after current(), so a stale request is ignored whatever state it names.
        require(failureState in setOf("unsupported", "error", "rate_limited"))
        state = failureState
        error = message
        pending = null
    }

    @Synchronized
    fun nextAllowedAt(now: Long, throttleUntil: Long): Long {
        val manual = lastStart?.let { RelayTransport.after(it, refreshIntervalMs) } ?: now
        // The result is never earlier than now or throttleUntil.
        return maxOf(now, throttleUntil, manual)
    }

    @Synchronized
    fun isInFlight(): Boolean = pending != null

    @Synchronized
    fun pause() {
        // Raising the sequence makes any late complete or fail for the cancelled request a no-op.
        sequence += 1
        pending = null
        if (state == "loading") {
            // An interrupted load falls back to "ready" if a page ever loaded (updatedAt set),
            // otherwise to "unsupported".
            state = if (updatedAt == null) "unsupported" else "ready"
            error = ""
        }
    }

    /**
     * Null fields are written as JSONObject.NULL, so every key is always present.
     */
    @Synchronized
    fun snapshot(): JSONObject = JSONObject()
        .put("state", state)
        .put("items", JSONArray(items))
        .put("nextCursor", cursor ?: JSONObject.NULL)
        .put("error", error)
        .put("updatedAt", updatedAt ?: JSONObject.NULL)
        .put("autoCreditEnabled", automatic ?: JSONObject.NULL)

    private fun current(request: HistoryRequest): Boolean =
        pending === request && request.sequence == sequence && request.identity == identity
}
