/*
 * Decides when a history screen may load its next page and remembers the last granted cursor so
 * that it is not granted again until released or reset. Without timestamps, a page is granted to
 * fill a short viewport or on a downward scroll near the end. With timestamps, it first pages
 * through the initial hours window, then keeps paging until a targeted Seoul day is exhausted.
 * completed must follow each load.
 */
package kr.selverix.bankrelay

import java.time.Instant
import java.time.ZoneId

class AutoHistoryPagination(
    private var initialHours: Int = 24,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private var claimed: String? = null
    private var fill = true
    private var initialWindow = true
    private var cutoff: Long? = null
    private var targetDay: String? = null

    fun configureHours(hours: Int) {
        // This accepts 1 to 168 hours; a change restarts the initial window and forgets the claim.
        require(hours in 1 until 169)
        if (hours == initialHours) return
        initialHours = hours
        initialWindow = true
        cutoff = null
        targetDay = null
        claimed = null
    }

    fun releaseClaim(cursor: String?) {
        if (claimed == cursor) claimed = null
    }

    fun claim(
        cursor: String?,
        ready: Boolean,
        inFlight: Boolean,
        historyScreen: Boolean,
        downward: Boolean,
        contentPx: Int,
        viewportPx: Int,
        scrollY: Int,
        thresholdPx: Int,
        firstReceivedAt: String? = null,
        lastReceivedAt: String? = null,
    ): Boolean {
        val boundary = firstReceivedAt != null || lastReceivedAt != null
        if (!ready || inFlight || !historyScreen || cursor == null || cursor == claimed ||
            viewportPx <= 0 || contentPx <= 0) {
            return false
        }
        val underfilled = contentPx <= viewportPx
        // For example, content 2000, viewport 800 and scrollY 1150 leave 50, which counts as near
        // the end for a threshold of 100.
        val nearEnd = contentPx.toLong() - viewportPx - scrollY <= thresholdPx
        val granted = if (!boundary) {
            (fill && underfilled) || (downward && nearEnd)
        } else {
            val first = day(firstReceivedAt) ?: return false
            val last = day(lastReceivedAt) ?: return false
            // The page must not end on a later day than it starts.
            if (last > first) return false
            if (initialWindow) {
                val boundaryTime = runCatching {
                    Instant.parse(lastReceivedAt).toEpochMilli()
                }.getOrNull() ?: return false
                // The cutoff is fixed at first use, so the window does not slide; 24 hours gives
                // now minus 86,400,000 ms.
                val filterStart = cutoff ?: (now() - initialHours * 3_600_000L).also {
                    cutoff = it
                }
                // While the page's last item is still inside the window, loading continues
                // regardless of scroll.
                if (boundaryTime > filterStart) {
                    claimed = cursor
                    fill = false
                    return true
                }
                initialWindow = false
            }
            // Keep paging until the targeted day has been loaded completely.
            if (targetDay?.let { last < it } == true) targetDay = null
            // A target is set only by a downward scroll near the end, and it is cleared once a
            // page ends before it; ISO dates compare correctly as strings.
            if (targetDay == null && downward && nearEnd) targetDay = last
            targetDay != null
        }
        if (!granted) return false
        claimed = cursor
        fill = false
        return true
    }

    fun completed(success: Boolean, refresh: Boolean = false) {
        // A failure drops the target and leaves the initial window; a successful refresh also
        // clears the claim and the cutoff.
        fill = success
        if (!success) {
            targetDay = null
            initialWindow = false
        }
        if (success && refresh) {
            claimed = null
            initialWindow = true
            cutoff = null
            targetDay = null
        }
    }

    // This returns null for a null or unparsable timestamp, which makes claim refuse.
    private fun day(value: String?) = runCatching {
        Instant.parse(value).atZone(ZoneId.of("Asia/Seoul")).toLocalDate().toString()
    }.getOrNull()
}
