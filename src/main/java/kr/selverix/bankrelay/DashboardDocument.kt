package kr.selverix.bankrelay

/**
 * A dashboard page to show: the bundled page (no manifest, revision 0) or a verified OTA page.
 * candidate marks a staged page that is not promoted yet.
 */
class DashboardDocument(val manifest: OtaManifest?, val bytes: ByteArray, val candidate: Boolean = false) {
    val revision: Int get() = manifest?.revision ?: 0
    val hash: String = manifest?.sha256 ?: OtaVerifier.sha256(bytes)
}
