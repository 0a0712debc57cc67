/*
 * Follows a posted notification through BankNotificationListener, the repository's queue and the
 * stub server. setUp resets Host and builds a fresh listener service for each test. post sends one
 * notification and settles, so the assertions see delivery finished. The tests check duplicate
 * handling, the authentication block and its recovery from MainActivity's diagnosis button, and
 * retry after a server outage. They also check the listener's notices and the pure rules of
 * EventContract, EventJson and DepositScope.
 */
package kr.selverix.bankrelay

import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import stubs.find

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private lateinit var listener: BankNotificationListener

    @Before fun setUp() {
        Host.setUp()
        listener = Robolectric.setupService(BankNotificationListener::class.java)
    }

    @After fun tearDown() = Host.tearDown()

    private fun post(text: String, key: Int = 1) {
        listener.onNotificationPosted(Host.notification("KB국민은행", text, key))
        Host.settle()
    }

    @Test
    fun depositIsDeliveredOnceAndOtherNotificationsAreNotStored() {
        val pairing = Host.pair()
        post("입금 50,000원 홍길동")
        // The same notification under the same key is counted as a duplicate, not sent again, so
        // the summary ends at 0 pending, 1 acked and 1 duplicate.
        post("입금 50,000원 홍길동")
        // An advertisement under another key is not a deposit and is not stored at all.
        post("광고: 새 적금 상품 안내", key = 2)
        assertEquals(1, StubServer.events.size)
        assertEquals(pairing.deviceId, StubServer.events.single().deviceId)
        val summary = Host.repository.queue.summary()
        assertEquals(listOf(0, 1, 1), listOf(summary.pending, summary.acked, summary.duplicates))
        assertTrue(summary.recent.single().contains("서버 접수 · received"))
        // A stored row that no longer decrypts is rejected, not left waiting to be sent.
        Host.repository.queue.writableDatabase.execSQL(
            "INSERT INTO events(event_id,device_id,identity_tag,encrypted,created_at,last_seen,updated_at) VALUES(?,?,?,?,?,?,?)",
            arrayOf("old", Host.LEGACY, "tag", "unreadable", 1, 1, 1),
        )
        assertEquals(1, Host.repository.queue.summary().rejected)
        assertFalse(Host.repository.queue.hasUnsent())
    }

    @Test
    fun wrongTokenBlocksAndDiagnoseRecovers() {
        val pairing = Host.pair()
        val token = pairing.token
        // A 43-character token of the wrong value replaces the paired one. The server then refuses
        // the event, which records one auth error and the authentication_required notice.
        Host.repository.settings.save(pairing.endpoint, pairing.deviceId, "w".repeat(43))
        post("입금 1,000원 김철수")
        assertEquals(1, Host.repository.queue.summary().authErrors)
        assertEquals("authentication_required", Host.repository.settings.notice())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        val texts = { find(main.window.decorView, TextView::class.java).joinToString("\n") { it.text } }
        assertTrue(texts().contains("저장된 인증 오류 · 1"))
        // The diagnosis button is picked by position, as the second Button in the view tree, so
        // reordering MainActivity's buttons changes which one this is.
        val diagnose = find(main.window.decorView, Button::class.java)[1]
        diagnose.performClick()
        Host.settle()
        assertTrue(texts().contains("기기 인증을 확인해야 합니다. 새 연결 링크를 확인해 주세요."))
        // With the paired token back, a successful diagnosis clears the block and sends again.
        Host.repository.settings.save(pairing.endpoint, pairing.deviceId, token)
        Host.advance(5_000)
        diagnose.performClick()
        Host.settle()
        assertTrue(texts().contains("연결·기기 인증을 확인했습니다. 계좌 끝자리 1145"))
        assertFalse(Host.repository.settings.authenticationBlocked())
        // Once the block clears, the event that hit the auth error is delivered. That gives
        // exactly one server event and one acked row, with no duplicate send.
        assertEquals(1, StubServer.events.size)
        assertEquals(1, Host.repository.queue.summary().acked)
    }

    @Test
    fun serverDownKeepsTheEventPendingForALaterRetry() {
        val pairing = Host.pair()
        // Settling right after pairing drains the work it queued while the server is still up.
        Host.settle()
        StubServer.down = true
        post("입금 3,000원 이영희")
        assertEquals(1, Host.repository.queue.summary().pending)
        // A failed send stays pending with its next attempt scheduled after the current time, not
        // retried at once.
        assertTrue(Host.repository.queue.earliestAttempt(pairing.deviceId)!! > System.currentTimeMillis())
        StubServer.down = false
        // Both real time and main-looper time pass before the check, so the retry waits on the
        // wall clock as well as on the looper.
        Thread.sleep(2_100)
        Host.advance(30_000)
        assertEquals(1, Host.repository.queue.summary().acked)
    }

    @Test
    fun listenerNotices() {
        listener.onListenerConnected()
        assertTrue(Host.repository.settings.listenerConnected())
        Host.pair()
        // A notification with empty title and text is recorded as unsupported_notification rather
        // than queued.
        listener.onNotificationPosted(Host.notification("", ""))
        assertEquals("unsupported_notification", Host.repository.settings.notice())
        listener.onListenerDisconnected()
        assertFalse(Host.repository.settings.listenerConnected())
    }

    @Test
    fun contractRules() {
        // A 200 counts as acked only with true as the second argument and is otherwise rejected. A
        // 403 is an auth error, 408, 429 and 503 stay pending, and other client errors such as 400
        // are rejected.
        assertEquals(QueueState.ACKED, EventContract.classifyHttp(200, true))
        assertEquals(QueueState.REJECTED, EventContract.classifyHttp(200, false))
        assertEquals(QueueState.AUTH_ERROR, EventContract.classifyHttp(403, false))
        listOf(408, 429, 503).forEach { assertEquals(QueueState.PENDING, EventContract.classifyHttp(it, false)) }
        assertEquals(QueueState.REJECTED, EventContract.classifyHttp(400, false))
        // The delay grows with the attempt count and is capped at 3,600,000 ms (one hour) by
        // attempt 40. With a second argument of 90,000, attempt 0 gives exactly 90,000.
        assertTrue(EventContract.retryDelayMs(3) > EventContract.retryDelayMs(2))
        assertEquals(3_600_000L, EventContract.retryDelayMs(40))
        assertEquals(90_000L, EventContract.retryDelayMs(0, 90_000))
        // An endpoint is refused when it is plain http or carries user info before the host.
        assertFalse(EventContract.isValidEndpoint("http://notify-host.example/v1/notifications"))
        assertFalse(EventContract.isValidEndpoint("https://user@notify-host.example/"))
        val event = RelayEvent("e".repeat(64), Host.DEVICE, "k".repeat(64), "입금", "입금 1원", 5L)
        // Encoding then decoding gives an equal event. Decoding refuses an unknown key in place of
        // title, and a fractional number where 5 stood.
        assertEquals(event, EventJson.decode(EventJson.encode(event)))
        assertTrue(runCatching { EventJson.decode(EventJson.encode(event).replace("\"title\"", "\"extra\"")) }.isFailure)
        assertTrue(runCatching { EventJson.decode(EventJson.encode(event).replace("5}", "5.5}")) }.isFailure)
        // An existing event seen again as a duplicate gives no observation to keep.
        assertNull(EventContract.preserveObservation(event, existing = true, duplicate = true))
        // A status with a space and capitals is not passed through, so safeStatus gives an empty
        // string.
        assertEquals("", EventJson.safeStatus("""{"status":"Not Safe"}"""))
        // An acknowledgement only counts when its eventId matches. A health reply still marked
        // pending is not taken as acknowledged, even when it is authenticated for the right
        // device.
        assertFalse(EventJson.acknowledged("""{"eventId":"x","accepted":true}""", "y"))
        assertFalse(EventJson.healthAcknowledged("""{"authenticated":true,"deviceId":"${Host.DEVICE}","status":"pending"}""", Host.DEVICE))
        // A withdrawal notification falls outside the deposit scope.
        assertFalse(DepositScope.includes(event.copy(title = "출금", text = "출금 1,000원")))
    }
}
