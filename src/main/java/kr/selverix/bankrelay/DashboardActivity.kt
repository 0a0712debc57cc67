package kr.selverix.bankrelay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.LinearLayout
import java.io.File
import org.json.JSONObject

/**
 * The launcher: the header, the APK update view and the dashboard page, which shows the state this
 * activity hands it and reports back through one JavaScript interface.
 */
class DashboardActivity : Activity() {
    private val repository by lazy { RelayRepository.get(this) }
    private val handler = Handler(Looper.getMainLooper())
    private val history = RelayHistoryState()
    private val pagination = AutoHistoryPagination()
    private val verifier by lazy { OtaVerifier(getString(R.string.ota_public_key)) }
    private val downloader = OtaDownloader()
    private lateinit var page: WebView
    private lateinit var updates: ApkUpdateController
    /** Set and used on the OTA coordinator's executor. */
    @Volatile private var cache: OtaCache? = null
    private var document: DashboardDocument? = null
    private var config = RelayRuntimeConfig()
    private var query: String? = null
    private var claimed: String? = null
    private var acks: QueueAckSnapshot? = null
    private val poll = object : Runnable {
        override fun run() {
            repository.io.execute {
                val snapshot = runCatching { repository.queue.ackSnapshot() }.getOrNull()
                runOnUiThread {
                    // A deposit acknowledged since the last look refreshes the list.
                    if (snapshot != null && snapshot != acks && (acks == null || load(append = false))) acks = snapshot
                }
            }
            handler.postDelayed(this, config.foregroundPollIntervalMs)
        }
    }
    private val otaCheck = object : Runnable {
        override fun run() {
            OtaRuntime.coordinator.executor.execute {
                val staged = runCatching {
                    val store = checkNotNull(cache)
                    val manifest = verifier.verifyEnvelope(downloader.manifest())
                    if (store.shouldDownload(manifest)) store.stage(manifest, downloader.asset(manifest))?.let(::attempt) else null
                }.getOrNull()
                if (staged != null) runOnUiThread { show(staged) }
            }
            handler.postDelayed(this, config.otaCheckIntervalMs)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val body = LinearLayout(this)
        body.orientation = LinearLayout.VERTICAL
        body.background = RelayVisual.canvas()
        body.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                body.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                body.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            }
            insets
        }
        body.addView(RelayVisual.header(this, settings = { startActivity(Intent(this, MainActivity::class.java)) }))
        updates = ApkUpdateController(this)
        body.addView(updates)
        page = WebView(this)
        page.settings.javaScriptEnabled = true
        page.addJavascriptInterface(Bridge(), "relay")
        body.addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(body)
        RelayScheduler.ensurePeriodic(this)
        if (runCatching { repository.settings.read() == null && PairingCoordinator.get(this).hasRecovery() }.getOrDefault(false)) {
            startActivity(PairingActivity.recoveryIntent(this))
        }
        OtaRuntime.coordinator.executor.execute {
            val opened = runCatching {
                OtaRuntime.coordinator.open {
                    OtaCache(File(filesDir, "ota"), verifier, assets.open("dashboard.html").use { it.readBytes() })
                }
            }.getOrNull() ?: return@execute
            cache = opened.first
            val shown = attempt(opened.second)
            runOnUiThread { show(shown) }
        }
    }

    override fun onResume() {
        super.onResume()
        updates.resume()
        // Back from pairing, the page shown while unpaired lists the new pairing's history.
        if (document != null && history.snapshot().getString("state") == "unconfigured") load(append = false)
        handler.post(poll)
        handler.post(otaCheck)
    }

    override fun onPause() {
        handler.removeCallbacks(poll)
        handler.removeCallbacks(otaCheck)
        history.pause()
        pagination.releaseClaim(claimed)
        updates.pause()
        super.onPause()
    }

    override fun onDestroy() {
        updates.close()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** On the OTA executor: a staged page is marked attempted before it is shown. */
    private fun attempt(next: DashboardDocument): DashboardDocument {
        val store = checkNotNull(cache)
        return if (next.candidate && !store.beginAttempt(next)) store.lastGood() else next
    }

    private fun show(next: DashboardDocument) {
        if (isDestroyed) return
        val parsed = runCatching { RelayRuntimeConfig.fromHtml(next.bytes) }.getOrElse {
            // A page whose runtime config fails is rejected, and the last good page comes back.
            OtaRuntime.coordinator.executor.execute {
                val fallback = checkNotNull(cache).reject(next)
                runOnUiThread { show(fallback) }
            }
            return
        }
        document = next
        config = parsed
        history.configureRefreshInterval(parsed.manualRefreshIntervalMs)
        page.loadDataWithBaseURL(null, next.bytes.toString(Charsets.UTF_8), "text/html", "utf-8", null)
    }

    private fun ready() {
        val shown = document ?: return
        if (shown.candidate) OtaRuntime.coordinator.executor.execute { runCatching { checkNotNull(cache).promote(shown) } }
        if (history.snapshot().getString("state") in setOf("unconfigured", "unsupported")) load(append = false) else render()
    }

    /** Returns whether a load began. */
    private fun load(append: Boolean): Boolean {
        val pairing = runCatching { repository.settings.read() }.getOrNull()
        history.bind(pairing)
        val request = pairing?.let {
            history.begin(it, append, System.currentTimeMillis(), repository.settings.throttleUntil())
        }
        render()
        if (pairing == null || request == null) {
            if (append) pagination.releaseClaim(claimed)
            return false
        }
        val search = query
        val size = if (search == null) config.historyPageSize else config.searchPageSize
        repository.io.execute {
            val result = runCatching {
                val reply = repository.transport.historyDetails(pairing, request.cursor, search, size)
                if (reply.retryAfterMs > 0) {
                    repository.settings.delayUntil(RelayTransport.after(System.currentTimeMillis(), reply.retryAfterMs))
                }
                reply.code to if (reply.code in 200..299) HistoryJson.parseDetails(reply.body, pairing.deviceId, size) else null
            }
            runOnUiThread {
                val (code, parsed) = result.getOrDefault(0 to null)
                if (parsed != null) history.complete(request, parsed, System.currentTimeMillis())
                else history.fail(request, if (code == 429) "rate_limited" else "error", when (code) {
                    429 -> "서버 대기시간 뒤에 다시 확인해 주세요."
                    401, 403 -> "기기 인증을 확인해야 합니다. 새 연결 링크를 확인해 주세요."
                    else -> "입금 내역을 불러오지 못했습니다."
                })
                pagination.completed(parsed != null, refresh = !append)
                if (parsed == null && append) pagination.releaseClaim(claimed)
                render()
            }
        }
        return true
    }

    private fun render() {
        val now = System.currentTimeMillis()
        val state = JSONObject()
            .put("config", config.json())
            .put("history", history.snapshot())
            .put("query", query ?: "")
            .put("nextAllowedAt", history.nextAllowedAt(now, repository.settings.throttleUntil()))
            .put("now", now)
        page.evaluateJavascript("render($state)", null)
    }

    private inner class Bridge {
        @JavascriptInterface
        fun ready() = runOnUiThread { this@DashboardActivity.ready() }

        @JavascriptInterface
        fun refresh(text: String?) = runOnUiThread {
            query = text?.trim()?.ifEmpty { null }
            load(append = false)
        }

        @JavascriptInterface
        fun scrolled(downward: Boolean, contentPx: Int, viewportPx: Int, scrollY: Int) = runOnUiThread {
            val snapshot = history.snapshot()
            val items = snapshot.getJSONArray("items")
            val cursor = snapshot.optJSONObject("nextCursor")?.toString()
            if (pagination.claim(cursor, snapshot.getString("state") == "ready", history.isInFlight(), true,
                    downward, contentPx, viewportPx, scrollY, 250,
                    items.optJSONObject(0)?.optString("receivedAt"),
                    items.optJSONObject(items.length() - 1)?.optString("receivedAt"))
            ) {
                claimed = cursor
                load(append = true)
            }
        }

        @JavascriptInterface
        fun hours(value: Int) = runOnUiThread { runCatching { pagination.configureHours(value) } }
    }
}
