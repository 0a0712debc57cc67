package kr.selverix.bankrelay

data class QueueSummary(
    val pending: Int,
    val acked: Int,
    val authErrors: Int,
    val rejected: Int,
    val duplicates: Int,
    val recent: List<String>,
)
