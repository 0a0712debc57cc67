/*
 * Holds one update release's metadata and serializes its seven fields to a JSON string, using the
 * same seven keys that ApkUpdateContract.parse requires.
 */
package kr.selverix.bankrelay

import org.json.JSONObject

data class ApkRelease(
    val applicationId: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val bytes: Long,
    val certificateSha256: String,
) {
    fun json(): String = JSONObject()
        .put("applicationId", applicationId)
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("apkUrl", apkUrl)
        .put("sha256", sha256)
        .put("bytes", bytes)
        .put("certificateSha256", certificateSha256)
        .toString()
}
