/*
 * An opaque ticket matched by reference and by sequence in DiagnosticSession.complete.
 */
package kr.selverix.bankrelay

internal class DiagnosticTicket internal constructor(val sequence: Long)
