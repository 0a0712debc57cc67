package kr.selverix.bankrelay

import org.json.JSONObject

/**
 * One history load begun by RelayHistoryState; cursor is set only for an append.
 */
internal class HistoryRequest(
    val sequence: Long,
    val identity: String,
    val append: Boolean,
    val cursor: JSONObject?,
)
