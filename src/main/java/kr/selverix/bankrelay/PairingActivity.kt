/*
 * Runs the pairing screen: it reads a pairing link from the launching intent, or none for a
 * recovery launch with no data, and hands it to PairingCoordinator on the coordinator's background
 * executor. The result comes back on the UI thread and either opens DashboardActivity or shows
 * retry and, when offered, a "preserve unsent records" recovery button. A generation counter
 * stamps each attempt, and any result or delayed callback whose stamp no longer matches is
 * dropped. Because the running flag blocks re-entry, a new intent first clears it so that a new
 * attempt can start.
 */
package kr.selverix.bankrelay

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class PairingActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var retry: Button
    private lateinit var preserve: Button
    private var recoveryProposal: RecoveryHoldProposal? = null
    private val coordinator by lazy { PairingCoordinator.get(this) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Incremented by each begin, new intent and destroy; callbacks compare it to their captured
     * start value to detect that they are stale.
     */
    private var generation = 0L
    private var running = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val body = LinearLayout(this)
        body.orientation = LinearLayout.VERTICAL
        body.background = RelayVisual.canvas()
        body.setPadding(dp(24), dp(24), dp(24), dp(24))
        // Adds the system bar insets to the fixed 24dp padding so content is not drawn under the
        // bars; the R+ branch and the deprecated fallback compute the same sum.
        body.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                body.setPadding(dp(24) + bars.left, dp(24) + bars.top, dp(24) + bars.right, dp(24) + bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                body.setPadding(dp(24) + insets.systemWindowInsetLeft, dp(24) + insets.systemWindowInsetTop,
                    dp(24) + insets.systemWindowInsetRight, dp(24) + insets.systemWindowInsetBottom)
            }
            insets
        }
        status = TextView(this).apply { textSize = 20f; setTextColor(RelayVisual.text); text = "연결 중…" }
        retry = RelayVisual.button(Button(this)).apply {
            text = "다시 시도"
            isAllCaps = false
            visibility = View.GONE
            setOnClickListener { begin(manual = true) }
        }
        preserve = RelayVisual.button(Button(this)).apply {
            visibility = View.GONE
            setOnClickListener {
                // The button is only visible while a proposal is stored, but the guard still
                // ignores a tap after the proposal has been cleared.
                val proposal = recoveryProposal ?: return@setOnClickListener
                AlertDialog.Builder(this@PairingActivity)
                    .setTitle("미전송 기록 보관 후 연결 복구")
                    .setMessage(
                        "현재 기기 ID: ${proposal.from}\n" +
                            "복구 대상 ID: ${proposal.target}\n" +
                            "미전송 ${proposal.count}건의 원문과 상태를 이 폰에 그대로 보관합니다. " +
                            "복구 중 추가 수신도 함께 보관합니다. 보관된 기록은 새 연결로 전송하지 않습니다. " +
                            "새 폰의 연결은 바꾸지 않습니다."
                    )
                    .setNegativeButton("취소", null)
                    .setPositiveButton("보관 후 연결 복구") { _, _ -> begin(manual = true, recovery = proposal) }
                    .show()
            }
        }
        body.addView(RelayVisual.header(this))
        body.addView(status)
        body.addView(retry)
        body.addView(preserve)
        setContentView(body)
        // Only a fresh launch that is not a recovery launch counts as manual; a recreated activity
        // (non-null state) or a recovery launch passes false.
        begin(manual = state == null && intent.action != ACTION_RECOVER)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Invalidates any result still in flight for the previous intent and clears running so
        // begin below is not skipped.
        generation += 1
        running = false
        begin(intent.action != ACTION_RECOVER)
    }

    override fun onDestroy() {
        generation += 1
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun begin(manual: Boolean, recovery: RecoveryHoldProposal? = null) {
        // A second tap or call while an attempt is outstanding is ignored, not queued.
        if (running) return
        val pairing = try {
            // A recovery launch without data yields a null link, and the coordinator then falls
            // back on its pending journal.
            if (intent.action == ACTION_RECOVER && intent.data == null) null
            else {
                // Any other action, or a missing data string, throws and lands in the catch below
                // as a link error.
                require(intent.action == Intent.ACTION_VIEW)
                PairingLink.parse(
                    checkNotNull(intent.dataString),
                    intent.getStringExtra("ticket"),
                    intent.getStringExtra("device"),
                )
            }
        } catch (e: Exception) {
            status.text = "연결 링크를 확인해 주세요"
            retry.visibility = View.VISIBLE
            retry.isEnabled = true
            return
        }
        val start = ++generation
        running = true
        recoveryProposal = null
        preserve.visibility = View.GONE
        status.text = "연결 중…"
        retry.visibility = View.GONE
        coordinator.executor.execute {
            // With a confirmed proposal the preserving recovery path runs; otherwise the plain
            // attempt runs.
            val result = recovery?.let { coordinator.recoverPreserving(pairing, it) } ?: coordinator.attempt(pairing, manual)
            // This depends on the exact text returned by PairingCoordinator.attempt when held
            // records block the change, so the two strings must stay identical.
            val proposal = if (!result.connected && result.message == "미전송 기록이 있어 연결을 변경할 수 없습니다") {
                runCatching { coordinator.recoveryProposal(pairing) }.getOrNull()
            } else null
            runOnUiThread {
                // Drops the result if the activity is gone or a newer attempt or intent has bumped
                // generation since this one started.
                if (isDestroyed || generation != start) return@runOnUiThread
                running = false
                status.text = result.message
                if (result.connected) {
                    // Leaves the success message visible for 800 ms before opening the dashboard
                    // and finishing.
                    handler.postDelayed({
                        if (!isDestroyed && generation == start) {
                            startActivity(Intent(this, DashboardActivity::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                            ))
                            finish()
                        }
                    }, 800)
                } else {
                    recoveryProposal = proposal
                    preserve.visibility = if (proposal == null) View.GONE else View.VISIBLE
                    // Set even when the button stays hidden, in which case the count reads 0.
                    preserve.text = "미전송 ${proposal?.count ?: 0}건 보관 후 연결 복구"
                    retry.visibility = View.VISIBLE
                    // retryAt is compared with wall-clock milliseconds; for example, retryAt 5000
                    // ms ahead disables the button and the delayed post re-enables it after about
                    // 5000 ms, while coerceAtLeast(1) keeps the delay positive if that moment has
                    // just passed.
                    retry.isEnabled = result.retryAt <= System.currentTimeMillis()
                    if (!retry.isEnabled) {
                        handler.postDelayed({
                            if (!isDestroyed && generation == start) retry.isEnabled = true
                        }, (result.retryAt - System.currentTimeMillis()).coerceAtLeast(1))
                    }
                }
            }
        }
    }

    /**
     * Converts dp to whole pixels by truncation; for example, 24 at density 2.75 gives 66.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val ACTION_RECOVER = "kr.selverix.bankrelay.RECOVER_PAIRING"
        fun recoveryIntent(context: Context) = Intent(context, PairingActivity::class.java)
            .setAction(ACTION_RECOVER)
    }
}
