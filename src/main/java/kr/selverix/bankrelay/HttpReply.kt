package kr.selverix.bankrelay

/**
 * One HTTP answer: status code, body text and the Retry-After delay in milliseconds (0 if none).
 */
data class HttpReply(val code: Int, val body: String, val retryAfterMs: Long)
