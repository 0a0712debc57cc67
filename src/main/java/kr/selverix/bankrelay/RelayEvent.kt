package kr.selverix.bankrelay

/**
 * One captured notification. Ids and the key hash come from the SecretBox identity (64 hex).
 */
data class RelayEvent(
    val eventId: String,
    val deviceId: String,
    val notificationKeyHash: String,
    val title: String,
    val text: String,
    val capturedAtMs: Long,
)
