/*
 * Names four queue states: pending, acknowledged, authentication error and rejected.
 */
package kr.selverix.bankrelay

enum class QueueState {
    PENDING,
    ACKED,
    AUTH_ERROR,
    REJECTED,
}
