/*
 * Records an acknowledgement count, the latest acknowledged id if there is one, and its time.
 */
package kr.selverix.bankrelay

internal data class QueueAckSnapshot(
    val count: Int,
    val latestId: String?,
    val latestAckAt: Long,
)
