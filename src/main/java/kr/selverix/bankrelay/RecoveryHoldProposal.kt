package kr.selverix.bankrelay

/**
 * What the preserve button offers: hold count unsent records of from, then pair as target.
 */
internal data class RecoveryHoldProposal(
    val from: String,
    val target: String,
    val count: Int,
    val ticketHash: String,
)
