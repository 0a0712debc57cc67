/*
 * Keeps a single process-wide OtaCoordinator, so every caller shares one cached OtaCache.
 */
package kr.selverix.bankrelay

object OtaRuntime {
    val coordinator = OtaCoordinator()
}
