/*
 * An immutable record of an endpoint, device id, token and enrolment time in milliseconds.
 */
package kr.selverix.bankrelay

data class Pairing(val endpoint: String, val deviceId: String, val token: String, val enrolledAtMs: Long)
