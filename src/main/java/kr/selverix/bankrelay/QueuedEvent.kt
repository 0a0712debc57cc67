package kr.selverix.bankrelay

/**
 * A queue row as delivery reads it: the event id, its sealed payload and its attempt count.
 */
data class QueuedEvent(val id: String, val encrypted: String, val attempt: Int)
