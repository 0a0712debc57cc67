/*
 * Holds one release's revision, asset URL, SHA-256, byte size and the envelope text that OtaCache
 * stores.
 */
package kr.selverix.bankrelay

data class OtaManifest(
    val revision: Int,
    val assetUrl: String,
    val sha256: String,
    val bytes: Int,
    val envelope: String
)
