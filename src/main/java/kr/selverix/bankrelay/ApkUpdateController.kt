/*
 * Offers app updates inside a panel embedded in the activity's layout. It fetches a release
 * description, then either downloads the APK with DownloadManager (Android Q and later) or sends
 * the user to a browser (older versions), verifies the file and opens the system installer.
 * Progress is kept in the "apk_updates" preferences as the tracked release, download id, start
 * time, last offered version and a phase string (downloading, verified, failed, legacy), so
 * resume() can carry on after the activity is recreated. Network fetches, cursor queries and
 * hashing run on one single-thread executor, and results return through runOnUiThread, where busy
 * flags stop overlapping work. Callers drive it with resume(), pause() and finally close(); after
 * close() every entry point returns early.
 */
package kr.selverix.bankrelay

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors

internal class ApkUpdateController(private val activity: Activity) : LinearLayout(activity) {
    private val preferences = activity.getSharedPreferences("apk_updates", Context.MODE_PRIVATE)
    private val manager = activity.getSystemService(DownloadManager::class.java)
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val status = TextView(activity).apply {
        setTextSize(16f)
        setTextColor(RelayVisual.text)
    }
    private val action = RelayVisual.button(Button(activity), false)
    /**
     * active is true only between resume() and pause(); closed never resets. Every public and
     * UI-side path checks both before touching views.
     */
    @Volatile private var active = false
    @Volatile private var closed = false
    /**
     * These flags are set before work goes to the executor and cleared in its runOnUiThread
     * callback, so a repeat request during that work returns early.
     */
    private var checking = false
    private var polling = false
    private var openingInstaller = false
    /**
     * This is measured with elapsedRealtime. 0 means no check has run yet, so the first check is
     * never throttled.
     */
    private var lastCheck = 0L
    private var dialog: AlertDialog? = null
    private var release: ApkRelease? = null
    /**
     * This is the download id whose file last passed verify() during poll, and -1 means none.
     * start() resets it, so a new download must be verified before openInstaller() proceeds.
     */
    private var verifiedId = -1L
    /**
     * poll() removes this runnable first and pause() removes it too, so at most one delayed poll
     * is pending.
     */
    private val wake = Runnable { poll() }

    init {
        orientation = VERTICAL
        // The panel stays hidden until show() first gives it text.
        visibility = GONE
        val padding = RelayVisual.dp(activity, 16)
        val vertical = RelayVisual.dp(activity, 8)
        setPadding(padding, vertical, padding, vertical)
        addView(status)
        addView(action)
        action.visibility = GONE
    }

    /**
     * A stored release is resumed only when it is newer than the installed build. Legacy and
     * failed phases redisplay their panels, and a positive download id in any other phase resumes
     * polling. Afterwards the cached latest release is offered and a throttled network check runs.
     */
    fun resume() {
        if (closed) return
        active = true
        // 34 is the version code of the installed build
        release = read("tracked")?.takeIf { it.versionCode > 34 }
        val tracked = release
        if (tracked != null) {
            when {
                preferences.getString("phase", "") == "legacy" -> legacy(tracked, false)
                preferences.getString("phase", "") == "failed" -> failed(tracked)
                preferences.getLong("id", -1L) > 0L -> poll()
            }
        }
        read("latest")?.let(::offer)
        check()
    }

    /**
     * Executor tasks already running still finish, but their UI callbacks see active false and
     * drop their results.
     */
    fun pause() {
        active = false
        handler.removeCallbacks(wake)
        dialog?.dismiss()
        dialog = null
    }

    fun close() {
        closed = true
        pause()
        // shutdownNow drops queued tasks and interrupts the running one. Callbacks that still
        // arrive return because closed is set.
        executor.shutdownNow()
    }

    /**
     * Outside force, checks are limited to one per 60 s. For example, lastCheck 100_000 and now
     * 130_000 give 30_000 < 60_000, so it returns. force skips only the time limit, not the
     * checking flag.
     */
    fun check(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        if (closed || !active || checking || (!force && lastCheck != 0L && now - lastCheck < 60_000L)) return
        checking = true
        lastCheck = now
        executor.execute {
            val found = runCatching { ApkUpdateContract.fetch() }.getOrNull()
            // The release is cached under "latest" before the UI hop, so the next resume() can
            // offer it without the network.
            if (found != null) preferences.edit().putString("latest", found.json()).commit()
            activity.runOnUiThread {
                checking = false
                if (closed || !active) return@runOnUiThread
                when {
                    found != null -> offer(found)
                    // An error panel appears only for a user-forced check while nothing is
                    // tracked, so failed background checks stay silent.
                    force && release == null -> show("앱 업데이트를 확인하지 못했습니다.", "다시 확인") { check(true) }
                }
            }
        }
    }

    /**
     * Returns null when the key is absent or parsing throws. The inner elvis return leaves read
     * itself.
     */
    private fun read(key: String): ApkRelease? = runCatching {
        ApkUpdateContract.parse(preferences.getString(key, null) ?: return null)
    }.getOrNull()

    /**
     * Downloads start automatically only when the release is newer than the installed build and
     * shouldAutoDownload agrees given the last offered version. Every start path writes "offered".
     */
    private fun offer(found: ApkRelease) {
        if (!closed && active && found.versionCode > 34 &&
            ApkUpdateContract.shouldAutoDownload(34, found.versionCode, preferences.getInt("offered", 0))
        ) start(found, true)
    }

    private fun start(found: ApkRelease, automatic: Boolean) {
        if (closed || !active || found.versionCode <= 34) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return legacy(found, automatic)
        val previous = preferences.getLong("id", -1L)
        // Only one download id is tracked. The previous one is removed before a new one is
        // enqueued.
        if (previous > 0L) manager.remove(previous)
        verifiedId = -1L
        val id = runCatching {
            val suffix = found.sha256.take(12)
            // The name includes the first 12 characters of the hash and the current millis, so a
            // retry never reuses an earlier file name.
            val name = "example-bank-relay-${found.versionName}-$suffix-${System.currentTimeMillis()}.apk"
            DownloadManager.Request(Uri.parse(found.apkUrl))
                .setTitle("예시입금확인 ${found.versionName}")
                .setDescription("새 버전을 다운로드합니다. 설치는 Android에서 확인하세요.")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                .let(manager::enqueue)
                .also {
                    // State is committed synchronously. If the commit fails, the new download is
                    // removed and the exception makes id null, which leads to failed().
                    if (!preferences.edit().putString("tracked", found.json()).putLong("id", it)
                            .putLong("started", System.currentTimeMillis()).putInt("offered", found.versionCode)
                            .putString("phase", "downloading").commit()
                    ) {
                        manager.remove(it)
                        throw IllegalStateException("update_state")
                    }
                }
        }.getOrNull()
        // release is set even on failure, so the retry button and later polls use this release.
        release = found
        if (id == null) return failed(found)
        show("새 버전 ${found.versionName}을 다운로드하고 있습니다.")
        if (automatic) notice("앱 업데이트 다운로드", "새 버전 ${found.versionName} 다운로드를 시작했습니다. 완료 후 Android 안내에 따라 설치해 주세요.")
        poll()
    }

    /**
     * This path stores no download id. The phase "legacy" lets resume() redisplay the browser
     * button, and the dialog appears only for automatic offers.
     */
    private fun legacy(found: ApkRelease, announce: Boolean) {
        release = found
        preferences.edit().putString("tracked", found.json()).putString("phase", "legacy")
            .putInt("offered", found.versionCode).commit()
        show("이 Android 버전에서는 다운로드 버튼을 눌러 브라우저에서 새 APK를 받아 주세요. 설치는 Android에서 확인합니다.", "APK 다운로드") {
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(found.apkUrl))) }
                .onFailure { show("다운로드를 열지 못했습니다. 브라우저 앱을 확인해 주세요.", "다시 시도") { legacy(found, false) } }
        }
        if (announce) notice("앱 업데이트 안내", "이 Android 버전은 자동 APK 다운로드를 지원하지 않습니다. 화면의 APK 다운로드 버튼으로 브라우저에서 받아 주세요.")
    }

    /**
     * Does nothing while inactive. A null button hides the action, and the listener is replaced on
     * each call, so only the latest callback runs.
     */
    private fun show(text: String, button: String? = null, callback: (() -> Unit)? = null) {
        if (closed || !active) return
        visibility = VISIBLE
        status.text = text
        action.visibility = if (button == null) GONE else VISIBLE
        action.text = button ?: ""
        action.setOnClickListener { callback?.invoke() }
    }

    /**
     * The retry calls start with automatic false, so a retried download shows no dialog.
     */
    private fun failed(found: ApkRelease) {
        preferences.edit().putString("tracked", found.json()).putString("phase", "failed")
            .putInt("offered", found.versionCode).commit()
        show("새 버전 다운로드를 완료하지 못했습니다. 입금 수신은 계속 유지됩니다.", "다운로드 재시도") { start(found, false) }
    }

    private fun notice(title: String, text: String) {
        if (closed || !active) return
        dialog?.dismiss()
        // Any earlier dialog is dismissed first, so only one is shown at a time.
        dialog = AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("확인", null).show()
    }

    private fun poll() {
        handler.removeCallbacks(wake)
        if (closed || !active || polling) return
        val found = release ?: return
        val id = preferences.getLong("id", -1L)
        // A missing or non-positive download id is treated as a failed download.
        if (id <= 0L) return failed(found)
        if (preferences.getString("phase", "") == "failed") return failed(found)
        polling = true
        executor.execute {
            // status starts as failed, so an exception before the column is read counts as
            // failure.
            var status = DownloadManager.STATUS_FAILED
            var progress: Int? = null
            val result = runCatching {
                // The kotlin.check on the first row is qualified because this class's own
                // check(force) would shadow it. A removed download gives no row, and that throws.
                manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                    kotlin.check(cursor.moveToFirst())
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    // Bytes so far may not exceed the expected size. The total, when known
                    // (non-negative), must equal it exactly. A mismatch throws and is handled as a
                    // failure.
                    require(done <= found.bytes && (total < 0L || total == found.bytes))
                    // For example, done 3_000_000 of total 12_000_000 gives
                    // 3_000_000*100/12_000_000 = 25.
                    if (total > 0L) progress = (done * 100 / total).coerceIn(0L, 100L).toInt()
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Hashing is skipped once the UI callback has recorded this id as verified,
                    // yet true is still returned.
                    if (verifiedId != id) verify(id, found)
                    true
                } else false
            }
            // A download older than 15 minutes (900_000 ms) is expired. Expiry fails only
            // unfinished downloads; a successful one is still accepted.
            val expired = System.currentTimeMillis() - preferences.getLong("started", 0L) > 15L * 60 * 1000
            // A newer start replaced the tracked id during the query, so this result is discarded
            // without touching phase and the newer id is polled now.
            if (preferences.getLong("id", -1L) != id) {
                activity.runOnUiThread { polling = false; poll() }
                return@execute
            }
            // A thrown verify() makes result a failure. That removes the download and marks the
            // phase failed, just like a failed status or a timeout.
            if (result.isSuccess && status != DownloadManager.STATUS_FAILED &&
                (!expired || status == DownloadManager.STATUS_SUCCESSFUL)
            ) {
                // Pending or running downloads keep their phase. Only a verified successful one
                // becomes "verified".
                if (result.getOrDefault(false)) preferences.edit().putString("phase", "verified").commit()
            } else {
                manager.remove(id)
                preferences.edit().putString("phase", "failed").commit()
            }
            activity.runOnUiThread {
                polling = false
                if (closed || !active) return@runOnUiThread
                // The id is checked again because another start may have replaced it before this
                // callback ran.
                if (preferences.getLong("id", -1L) != id) return@runOnUiThread poll()
                if (preferences.getString("phase", "") == "failed") return@runOnUiThread failed(found)
                if (result.getOrDefault(false)) {
                    verifiedId = id
                    show("새 버전 ${found.versionName} 다운로드와 안전 확인을 완료했습니다.", "설치 화면 열기") { openInstaller() }
                    // permissionReturnId marks a trip to the settings screen for this id and is
                    // cleared once it is seen. ApkInstallGate decides from the id, the last
                    // automatic attempt's id, that marker and the current permission.
                    val returnedFromSettings = preferences.getLong("permissionReturnId", -1L)
                    val permission = activity.packageManager.canRequestPackageInstalls()
                    val automatic = ApkInstallGate.automatic(id, preferences.getLong("autoInstallAttemptId", -1L), returnedFromSettings, permission)
                    if (returnedFromSettings == id) preferences.edit().remove("permissionReturnId").commit()
                    // The attempt id is committed before the installer opens. A failed commit
                    // suppresses automatic opening.
                    if (automatic && preferences.edit().putLong("autoInstallAttemptId", id).commit()) {
                        openInstaller()
                    }
                } else {
                    show("새 버전 ${found.versionName} 다운로드 중${progress?.let { " · $it%" }.orEmpty()}")
                    // Not finished yet, so progress is shown and the same id is polled again after
                    // 2 s.
                    handler.postDelayed(wake, 2_000L)
                }
            }
        }
    }

    private fun openInstaller() {
        val id = preferences.getLong("id", -1L)
        val found = release ?: return
        // The installer opens only for the current id in phase verified, after poll() has verified
        // it in this controller.
        if (closed || !active || openingInstaller || id <= 0L || verifiedId != id ||
            preferences.getString("phase", "") != "verified"
        ) return
        // Without install permission, a panel and a dialog lead to the settings screen instead.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            show("설치를 계속하려면 Android에서 이 앱의 '알 수 없는 앱 설치'를 허용해 주세요.", "설치 허용 설정") {
                openInstallPermission()
            }
            dialog?.dismiss()
            dialog = AlertDialog.Builder(activity).setTitle("앱 업데이트 설치 허용")
                .setMessage("검증한 예시 APK의 설치 화면을 열려면 이 앱의 설치 허용이 필요합니다. 허용 후 돌아오면 설치 화면을 한 번 엽니다. 실제 설치는 Android에서 직접 확인합니다.")
                .setPositiveButton("설치 허용 설정") { _, _ -> openInstallPermission() }
                .setNegativeButton("나중에", null).show()
            return
        }
        openingInstaller = true
        show("설치 파일을 다시 확인하고 있습니다.")
        // The downloaded file is hashed again on the executor right before its URI is handed over,
        // rather than relying on the earlier poll.
        executor.execute {
            val uri = runCatching {
                verify(id, found)
                manager.getUriForDownloadedFile(id)
            }.getOrNull()
            activity.runOnUiThread {
                openingInstaller = false
                // The result is dropped if the panel went inactive or another start replaced the
                // id or release meanwhile.
                if (closed || !active || preferences.getLong("id", -1L) != id || release != found) return@runOnUiThread
                if (uri == null) {
                    // A failed re-verification clears verifiedId, so the installer button cannot
                    // bypass a later poll.
                    verifiedId = -1L
                    return@runOnUiThread failed(found)
                }
                val intent = ApkInstallerIntent.verified(id, verifiedId, preferences.getString("phase", "").orEmpty(), uri)
                val failure = runCatching {
                    activity.startActivity(intent)
                }.exceptionOrNull()
                if (failure == null) {
                    show("Android 설치 화면에서 업데이트를 확인해 주세요.", "설치 화면 다시 열기") { openInstaller() }
                } else {
                    show("설치 화면을 열지 못했습니다. 다시 눌러 시도해 주세요.", "설치 화면 다시 열기") { openInstaller() }
                }
            }
        }
    }

    /**
     * Uses the same guards as openInstaller(). If permission is already granted, it goes straight
     * to the installer.
     */
    private fun openInstallPermission() {
        val id = preferences.getLong("id", -1L)
        if (closed || !active || id <= 0L || verifiedId != id ||
            preferences.getString("phase", "") != "verified"
        ) return
        if (activity.packageManager.canRequestPackageInstalls()) return openInstaller()
        // The marker is committed before settings open so poll() can tell the user returned for
        // this id. It is removed again if settings cannot be opened.
        if (!preferences.edit().putLong("permissionReturnId", id).commit()) return
        val failure = runCatching {
            activity.startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            ))
        }.exceptionOrNull()
        if (failure != null) {
            preferences.edit().remove("permissionReturnId").commit()
            show("Android 설정에서 예시입금확인의 '알 수 없는 앱 설치'를 허용한 뒤 다시 눌러 주세요.", "설치 화면 열기") { openInstaller() }
        }
    }

    /**
     * Copies the download into a cache file while hashing it. Then it requires the exact size and
     * lowercase hex SHA-256, the expected package name, version code and version name, and a
     * single signer whose certificate SHA-256 matches. Any mismatch throws, and the copy is always
     * deleted.
     */
    private fun verify(id: Long, found: ApkRelease) {
        val uri = checkNotNull(manager.getUriForDownloadedFile(id))
        val file = File.createTempFile("verified-update-", ".apk", activity.cacheDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            checkNotNull(activity.contentResolver.openInputStream(uri)).use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Stops as soon as the stream exceeds the expected size instead of reading
                        // an oversized file to the end.
                        require(copied <= found.bytes)
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            require(copied == found.bytes)
            // Each byte becomes two lowercase hex digits (0x0a becomes "0a"). The comparison is
            // case-sensitive, so found.sha256 must be lowercase.
            require(digest.digest().joinToString("") { "%02x".format(it) } == found.sha256)
            // The archive is parsed from the verified copy's path, not from the download URI.
            val archive = checkNotNull(activity.packageManager.getPackageArchiveInfo(
                file.absolutePath,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            ))
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode
                else @Suppress("DEPRECATION") archive.versionCode.toLong()
            require(
                archive.packageName == found.applicationId && code == found.versionCode.toLong() &&
                    archive.versionName == found.versionName
            )
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                checkNotNull(archive.signingInfo).apkContentsSigners
            } else @Suppress("DEPRECATION") archive.signatures
            // Exactly one signer is accepted, and an APK with several signers is rejected.
            require(signatures != null && signatures.size == 1)
            val certificate = MessageDigest.getInstance("SHA-256").digest(signatures.single().toByteArray())
                .joinToString("") { "%02x".format(it) }
            require(certificate == found.certificateSha256)
        } finally {
            file.delete()
        }
    }
}
