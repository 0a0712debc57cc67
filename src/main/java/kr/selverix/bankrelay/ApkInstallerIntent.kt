package kr.selverix.bankrelay

import android.content.ClipData
import android.content.Intent
import android.net.Uri

object ApkInstallerIntent {
    fun verified(downloadId: Long, verifiedId: Long, phase: String, uri: Uri): Intent {
        // Only a verified download exposed through a content Uri may be handed to the installer.
        require(downloadId > 0L && downloadId == verifiedId && phase == "verified" &&
            uri.scheme == "content")
        // The Uri goes in both data and ClipData so the read grant reaches the installer through
        // either.
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri("샘플 앱 업데이트", uri) }
    }
}
