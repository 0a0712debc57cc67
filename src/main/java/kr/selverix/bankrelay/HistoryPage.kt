/*
 * Holds one validated history page, its cursor and server fields.
 */
package kr.selverix.bankrelay

import org.json.JSONObject

data class HistoryPage(
    val items: List<JSONObject>,
    val nextCursor: JSONObject?,
    val autoCreditEnabled: Boolean,
    val serverTime: String
)
