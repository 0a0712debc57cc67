/*
 * Shows one scrolling status screen for the relay, built in code, that refreshes every five
 * seconds while resumed and runs a connection diagnostic when asked. Both refresh and diagnose
 * read the repository on its io executor and post the result back to the main thread. There the
 * result is dropped if the activity was paused or destroyed, or if the pairing identity changed
 * meanwhile. Each onPause increments epoch, so work started in an earlier resumed session cannot
 * update the views or trigger recovery. DiagnosticSession keeps the latest diagnostic outcome,
 * matched by request and identity, and refresh merges its snapshot into the detail rows.
 */
package kr.selverix.bankrelay

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.withLock

class MainActivity : Activity() {
    /**
     * Lazy, so the repository is first fetched from a callback after the activity has a usable
     * context, not during construction.
     */
    private val repository: RelayRepository by lazy { RelayRepository.get(this) }
    private val handler = Handler(Looper.getMainLooper())
    private val diagnostic = DiagnosticSession()

    private lateinit var status: TextView
    private lateinit var notificationAccess: Button
    private lateinit var details: TextView
    private lateinit var diagnoseButton: Button
    private lateinit var batteryButton: Button
    private lateinit var message: TextView

    /**
     * Touched only on the main thread. It stops a second background read from starting while one
     * is in flight, and is cleared in the UI callback even when that result is discarded.
     */
    private var refreshPending = false
    /**
     * Volatile because recoverDiagnosticForCurrentSession reads it on the io thread while only the
     * main thread writes it.
     */
    @Volatile private var active = false
    /**
     * Blocks overlapping diagnostics. While it is true, refresh leaves the progress message alone.
     */
    private var diagnosing = false
    /**
     * Written only in onPause. A diagnostic captures it at start, and any later mismatch means the
     * resumed session it belonged to has ended.
     */
    @Volatile private var epoch = 0L
    /**
     * Refreshes at once, then reposts itself every 5000 ms. onResume starts it and onPause removes
     * it, and ticks that arrive while a refresh is pending do nothing because refresh returns
     * early.
     */
    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 5_000)
        }
    }

    /**
     * Built on the io thread. identity lets the UI callback reject a snapshot if the pairing
     * changed between the read and the display. A null confirmed means the state is unknown, not
     * failed.
     */
    private data class DisplayStatus(
        val summary: String,
        val rows: List<SettingStatusRow>,
        val needsAccess: Boolean,
        val identity: String?,
        val confirmed: Boolean?,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = dp(22)
        val screen = ScrollView(this)
        screen.background = RelayVisual.canvas()
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(padding, dp(18), padding, dp(32))
        /**
         * Pads the scroll view by the system bar insets, using the typed insets API from Android
         * 11 and the deprecated fields before that. The insets are returned without being
         * consumed.
         */
        screen.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val values = insets.getInsets(WindowInsets.Type.systemBars())
                screen.setPadding(values.left, values.top, values.right, values.bottom)
                insets
            } else {
                @Suppress("DEPRECATION")
                screen.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom,
                )
                insets
            }
        }
        screen.addView(content)
        setContentView(screen)

        content.addView(RelayVisual.header(this))

        /**
         * label raises sizes below 16 to 16, so this spacer keeps its 24.
         */
        content.addView(label("", 24f))
        status = label("상태 확인 중…", 16f)
        content.addView(status)
        notificationAccess = button("") {
            launchSettings(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        /**
         * Stays hidden until a refresh finds a pairing but no notification listener access.
         */
        notificationAccess.visibility = View.GONE
        content.addView(notificationAccess)
        details = label("", 16f)
        content.addView(details)
        diagnoseButton = button("") { diagnose() }
        content.addView(diagnoseButton)

        batteryButton = button("배터리·앱 설정") {
            // Opens this package's app details page through a package: URI, which is where the
            // battery setting lives.
            launchSettings(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
            )
        }
        content.addView(batteryButton)
        content.addView(
            label(
                "배터리 → 제한 없음\n삼성 절전·초절전 앱 제외는 이 앱에서 확인할 수 없습니다. 휴대폰 설정에서 직접 확인해 주세요.",
                16f,
            )
        )

        message = label("", 16f)
        /**
         * Hidden until a diagnostic runs or a settings screen fails to open.
         */
        message.visibility = View.GONE
        content.addView(message)
        content.addView(label("앱 1.5.23 · Android ${Build.VERSION.RELEASE}", 16f))
    }

    override fun onResume() {
        super.onResume()
        // Set before the ticker is posted so the first refresh callback passes its active check.
        active = true
        handler.post(ticker)
    }

    override fun onPause() {
        // active and epoch change first, so callbacks already queued for the old session are
        // rejected. diagnosing is reset so a diagnostic can start after the next resume.
        active = false
        epoch += 1
        diagnosing = false
        diagnostic.pause()
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    private fun diagnose() {
        // Ignores taps during a running diagnostic or after the activity has paused.
        if (diagnosing || !active) return
        val capturedEpoch = epoch
        // Null when there is no pairing or the read throws. A null identity can never count as the
        // current session during recovery.
        val initialIdentity = DiagnosticContract.identity(runCatching { repository.settings.read() }.getOrNull())
        // The returned id is matched in diagnostic.complete, so only this request's result is
        // accepted.
        val requestID = diagnostic.begin(initialIdentity)
        diagnosing = true
        message.setText(SettingGlyph.text("연결을 확인하고 있습니다.", null))
        message.visibility = View.VISIBLE
        diagnoseButton.setText(SettingGlyph.text("", null))
        repository.io.execute {
            // Any exception, from the lock, the settings reads or the transport, becomes the ERROR
            // result.
            val output = runCatching {
                // Holding deliveryLock keeps the diagnostic and its recovery steps from
                // interleaving with other code that holds the same lock.
                repository.deliveryLock.withLock {
                    val pairing = repository.settings.read()
                    // Checked in order: no pairing, then a pairing that changed since the tap,
                    // then an active server throttle. Only after those does it reach the network.
                    when {
                        pairing == null -> DiagnosticResult(DiagnosticState.UNKNOWN, "전달받은 연결 링크를 눌러 주세요.")
                        DiagnosticContract.identity(pairing) != initialIdentity ->
                            DiagnosticResult(DiagnosticState.UNKNOWN, "연결 정보가 변경됐습니다. 다시 진단해 주세요.")
                        // throttleUntil is compared against wall-clock milliseconds, so a future
                        // deadline returns WAITING without contacting the server.
                        repository.settings.throttleUntil() > System.currentTimeMillis() ->
                            DiagnosticResult(DiagnosticState.WAITING, "서버 대기시간 뒤에 다시 진단해 주세요.")
                        else -> {
                            // When the transport reports a wait in seconds, the callback stores a
                            // deadline from RelayTransport.after, which later diagnostics honour
                            // through the throttle check.
                            val result = repository.transport.diagnoseTyped(pairing) { seconds ->
                                repository.settings.delayUntil(RelayTransport.after(System.currentTimeMillis(), seconds))
                            }
                            // Runs while the lock is still held, with the identity read again
                            // after the network call. Its Boolean result is not used here.
                            recoverDiagnosticForCurrentSession(
                                result = result,
                                expectedEpoch = capturedEpoch,
                                expectedIdentity = initialIdentity,
                                currentIdentity = DiagnosticContract.identity(repository.settings.read()),
                                retry = { repository.queue.retryAuthentication(pairing.deviceId) },
                                clear = {
                                    repository.settings.setAuthenticationBlocked(false)
                                    if (repository.settings.notice() == "authentication_required") repository.settings.setNotice("")
                                },
                                enqueue = { RelayScheduler.enqueue(this) },
                            )
                            // Only the message is replaced. state and confirmed keep the
                            // transport's values.
                            result.copy(message = DiagnosticRecovery.nativeMessage(result))
                        }
                    }
                }
            }.getOrDefault(
                DiagnosticResult(DiagnosticState.ERROR, "연결 상태를 확인하지 못했습니다.")
            )
            runOnUiThread {
                // A stale result is dropped here. diagnosing was already cleared by onPause, so a
                // new diagnostic is still possible.
                if (isDestroyed || !active || capturedEpoch != epoch) return@runOnUiThread
                diagnosing = false
                val currentIdentity = DiagnosticContract.identity(runCatching { repository.settings.read() }.getOrNull())
                // The message is shown only if the session accepts this request id for the
                // identity read now.
                if (diagnostic.complete(requestID, output, currentIdentity)) {
                    message.setText(SettingGlyph.text(output.message, output.confirmed))
                    // After a successful check with the same pairing, a listener that has access
                    // but is not connected is asked to rebind.
                    if (output.state == DiagnosticState.SUCCESS && currentIdentity == initialIdentity) {
                        val currentListener = ComponentName(this, BankNotificationListener::class.java)
                        val access = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            getSystemService(NotificationManager::class.java)
                                .isNotificationListenerAccessGranted(currentListener)
                        } else {
                            // Before Android 8.1, access is found by splitting the colon-separated
                            // secure setting of enabled listener component names.
                            Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
                                ?.split(':')
                                ?.contains(currentListener.flattenToString()) == true
                        }
                        if (access && !repository.settings.listenerConnected()) {
                            // A failure of the rebind request is ignored.
                            runCatching { NotificationListenerService.requestRebind(currentListener) }
                        }
                    }
                }
                // Runs whether or not the result was accepted, so the rows pick up the new state.
                refresh()
            }
        }
    }

    /**
     * Called on the io thread. It reports the session as current only if the activity is alive and
     * resumed, the epoch is unchanged, and a non-null identity still matches the pairing.
     */
    internal fun recoverDiagnosticForCurrentSession(
        result: DiagnosticResult,
        expectedEpoch: Long,
        expectedIdentity: String?,
        currentIdentity: String?,
        retry: () -> Unit,
        clear: () -> Unit,
        enqueue: () -> Unit,
    ): Boolean = DiagnosticRecovery.recover(
        result = result,
        // A diagnostic can outlive the activity, so seal its write to exactly this attached visual session.
        current = !isDestroyed && active && expectedEpoch == epoch && expectedIdentity != null &&
            expectedIdentity == currentIdentity,
        retry = retry,
        clear = clear,
        enqueue = enqueue,
    )

    private fun refresh() {
        // Skips while a read is pending, so ticks never queue overlapping work.
        if (refreshPending || isDestroyed) return
        refreshPending = true
        // Access and battery state are read on the main thread before the background read. The io
        // block and the button text then use these captured values.
        val listener = ComponentName(this, BankNotificationListener::class.java)
        val accessGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getSystemService(NotificationManager::class.java).isNotificationListenerAccessGranted(listener)
        } else {
            Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
                ?.split(':')
                ?.contains(listener.flattenToString()) == true
        }
        val ignoringBattery = getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(packageName)

        repository.io.execute {
            val display = runCatching {
                val pairing = repository.settings.read()
                val summary = repository.queue.summary()
                val notice = repository.settings.notice()
                // Server readiness needs a pairing, granted access, no stored authentication
                // errors and no authentication notice.
                val serverReady = pairing != null && accessGranted && summary.authErrors <= 0 &&
                    notice != "authentication_required"
                val storageReady = notice.isBlank() && summary.rejected <= 0
                // The first matching case wins. For example, with a pairing, access granted, no
                // errors, a blank notice, 0 rejected and 3 pending, the summary is the count "3".
                val compactSummary = when {
                    pairing == null -> "전달받은 연결 링크를 눌러 주세요"
                    !accessGranted -> "알림 접근을 허용해 주세요"
                    !serverReady -> "연결 확인 필요"
                    !storageReady -> "상태 확인 필요"
                    summary.pending > 0 -> "${summary.pending}"
                    repository.settings.listenerConnected() -> "입금 알림 대기 중"
                    else -> ""
                }
                // False for any blocking issue, null while records are pending, and otherwise
                // whether the listener is connected.
                val confirmed = when {
                    pairing == null || !accessGranted -> false
                    !serverReady || !storageReady -> false
                    repository.settings.authenticationBlocked() -> false
                    summary.pending > 0 -> null // unknown while records are still pending
                    else -> repository.settings.listenerConnected()
                }
                // The third value is the row's status. It is null for rows that are informational
                // or have no pairing to judge against.
                val rows = listOf(
                    SettingStatusRow("", if (pairing == null) "" else "", pairing != null),
                    SettingStatusRow("", if (accessGranted) "" else "", accessGranted),
                    SettingStatusRow("알림 수신 연결", if (repository.settings.listenerConnected()) "" else "연결되지 않음", repository.settings.listenerConnected()),
                    SettingStatusRow("배터리 최적화 제외", if (ignoringBattery) "" else "제외 설정 필요", ignoringBattery),
                    SettingStatusRow("저장된 인증 오류", "${summary.authErrors}", if (pairing == null) null else summary.authErrors == 0 && !repository.settings.authenticationBlocked()),
                    SettingStatusRow("확인 필요 기록", "${summary.rejected}", if (pairing == null) null else summary.rejected == 0),
                    SettingStatusRow("", "${summary.pending}${summary.acked}", if (pairing == null) null else summary.pending == 0),
                    SettingStatusRow("", "기기에서 직접 확인", null),
                    SettingStatusRow("보관된 미전송 기록", "${repository.queue.recoveryHoldCount()}건 · 기존 연결 기록 보존", null),
                )
                // A non-blank notice is added as a failing row with its mapped label.
                val notices = if (notice.isBlank()) emptyList() else listOf(
                    SettingStatusRow("", noticeLabel(notice), false)
                )
                DisplayStatus(
                    compactSummary,
                    rows + notices,
                    pairing != null && !accessGranted,
                    DiagnosticContract.identity(pairing),
                    confirmed,
                )
            }.getOrDefault(DisplayStatus(
                "저장소 확인 필요",
                listOf(SettingStatusRow("", "앱 데이터를 지우지 말고 관리자에게 확인하세요", false)),
                false,
                null,
                false,
            ))

            runOnUiThread {
                // Cleared before the checks so the next tick can refresh even if this result is
                // discarded.
                refreshPending = false
                if (isDestroyed || !active) return@runOnUiThread
                val currentIdentity = DiagnosticContract.identity(runCatching { repository.settings.read() }.getOrNull())
                // Drops the snapshot if the pairing changed while it was being built.
                if (currentIdentity != display.identity) return@runOnUiThread
                // Diagnostic state comes from the session for the current identity and is merged
                // into the rows here, not on the io thread.
                val diagnosticStatus = diagnostic.snapshot(currentIdentity)
                status.setText(SettingGlyph.text(display.summary, display.confirmed))
                // Maps the three-valued auto-credit flag. Only false gets explicit text.
                val accountAutoCredit = when (diagnosticStatus.autoCreditEnabled) {
                    true -> ""
                    false -> "꺼짐 · 관리자 확인 필요"
                    null -> ""
                }
                val rows = display.rows + listOf(
                    SettingStatusRow("", diagnosticStatus.message, diagnosticStatus.confirmed),
                    SettingStatusRow("", accountAutoCredit, diagnosticStatus.autoCreditEnabled),
                )
                details.setText(SettingGlyph.rows(rows))
                diagnoseButton.setText(SettingGlyph.text("", diagnosticStatus.confirmed))
                batteryButton.setText(SettingGlyph.text("배터리·앱 설정", ignoringBattery))
                notificationAccess.setText(SettingGlyph.text("", false))
                notificationAccess.visibility = if (display.needsAccess) View.VISIBLE else View.GONE
                // Left alone during a diagnostic so the progress text stays until the result
                // arrives.
                if (!diagnosing) message.setText(SettingGlyph.text(diagnosticStatus.message, diagnosticStatus.confirmed))
            }
        }
    }

    /**
     * Codes not listed, including new ones, fall back to the generic text.
     */
    private fun noticeLabel(code: String): String = when (code) {
        "authentication_required" -> "새 연결 링크로 연결을 확인하세요"
        "local_storage_error" -> "저장 공간·기기 보안 상태 확인 필요"
        "unsupported_notification" -> "알림 형식 확인 필요"
        "snapshot_unavailable" -> "알림 접근 상태 확인 필요"
        else -> "상태 확인 필요"
    }

    private fun launchSettings(intent: Intent) {
        // If startActivity throws, for example because no activity handles the intent, a hint is
        // shown instead of the app crashing.
        runCatching { startActivity(intent) }.onFailure {
            message.setText("휴대폰 설정에서 예시입금알림 앱을 선택하세요")
            message.visibility = View.VISIBLE
        }
    }

    private fun label(value: String, size: Float): TextView = TextView(this).apply {
        text = value
        // Sizes below 16 are raised to 16, so 24 stays 24.
        textSize = size.coerceAtLeast(16f)
        setTextColor(RelayVisual.text)
        setPadding(0, dp(9), 0, dp(9))
    }

    private fun button(value: String, action: () -> Unit): Button = Button(this).apply {
        RelayVisual.button(this)
        text = value
        setOnClickListener { action() }
    }

    /**
     * Truncates toward zero. For example, 22 at density 2.75 gives 60.5, which becomes 60 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
