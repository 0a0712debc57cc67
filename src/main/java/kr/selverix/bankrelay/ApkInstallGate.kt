/*
 * Allows an automatic install of a positive download not yet attempted, or one retried after
 * install permission was granted for that download.
 */
package kr.selverix.bankrelay

object ApkInstallGate {
    fun automatic(downloadId: Long, attemptedId: Long, permissionReturnId: Long, canInstall: Boolean): Boolean =
        downloadId > 0 && (downloadId != attemptedId ||
            permissionReturnId == downloadId && canInstall)
}
