/*
 * Drives DashboardActivity under Robolectric through its WebView's "relay" JavaScript interface
 * and reads back what the activity rendered. Page wraps an ActivityController. Its call method
 * invokes a bridge method by name through reflection and then settles the app's threads. Its state
 * method parses the argument of the last evaluated render(...) script as JSON. open builds the
 * activity, settles it, then calls ready, so each test starts from a rendered state. deposits
 * posts notifications and collects the event ids the stub server received.
 */
package kr.selverix.bankrelay

import android.webkit.WebView
import android.widget.Button
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer
import stubs.find

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before fun setUp() = Host.setUp()
    @After fun tearDown() = Host.tearDown()

    /** The dashboard as the page drives it: its JavaScript interface, and the state it is handed. */
    class Page(val controller: ActivityController<DashboardActivity>) {
        val activity: DashboardActivity = controller.get()
        // single fails the test if the layout holds no WebView or more than one.
        val view = find(activity.window.decorView, WebView::class.java).single()
        private val bridge = shadowOf(view).getJavascriptInterface("relay")

        fun call(name: String, vararg args: Any) {
            // The bridge method is found by name alone, so an overloaded name makes single throw.
            // The arguments must also fit the Java parameter types, which is why the numbers
            // passed to scrolled are Int literals.
            bridge.javaClass.methods.single { it.name == name }.invoke(bridge, *args)
            Host.settle()
        }

        // Only the most recent evaluated script is read, and it must be exactly render(<json>) for
        // the prefix and suffix removal to leave valid JSON.
        fun state() = JSONObject(shadowOf(view).lastEvaluatedJavascript.removePrefix("render(").removeSuffix(")"))
        fun history() = state().getJSONObject("history")
        fun ids() = history().getJSONArray("items").let { items -> (0 until items.length()).map { items.getJSONObject(it).getString("eventId") } }
        fun html() = shadowOf(view).lastLoadDataWithBaseURL.data
    }

    companion object {
        fun open(): Page {
            val page = Page(Robolectric.buildActivity(DashboardActivity::class.java).setup())
            Host.settle()
            page.call("ready")
            return page
        }

        fun deposits(count: Int, listener: BankNotificationListener) = (1..count).map {
            listener.onNotificationPosted(Host.notification("신한은행", "입금 ${it * 1000}원 고객$it", key = it))
            Host.settle()
            // The id is taken as the last event the stub server received, so this only works while
            // paired; otherwise last() throws or returns an older event.
            StubServer.events.last().event.getString("eventId")
        }
    }

    @Test
    fun historyPagesSearchesAndFollowsNewDeposits() {
        Host.pair()
        val listener = Robolectric.setupService(BankNotificationListener::class.java)
        val sent = deposits(7, listener)
        val page = open()
        // With seven deposits sent, the first page holds the newest five, newest first.
        assertEquals(sent.reversed().take(5), page.ids())
        page.call("scrolled", true, 2_000, 800, 1_000)
        // After the scrolled call, the two older rows are appended, giving all seven.
        assertEquals(sent.reversed(), page.ids())
        page.call("refresh", "고객3")
        // The query matches only the third deposit's depositor, so the only row left is sent[2].
        assertEquals(listOf(sent[2]), page.ids())
        page.call("refresh", "")
        listener.onNotificationPosted(Host.notification("신한은행", "입금 52,000원 김민수", key = 8))
        Host.settle()
        val newer = StubServer.events.last().event.getString("eventId")
        // A deposit that arrives after rendering is not shown yet. It appears first only after the
        // main looper is advanced 5 seconds.
        assertEquals(sent.reversed().take(5), page.ids())
        Host.advance(5_000)
        Host.settle()
        assertEquals(newer, page.ids().first())
        val row = page.history().getJSONArray("items").getJSONObject(0)
        assertEquals("김민수" to 52000L, row.getString("depositorName") to row.getLong("amount"))
    }

    @Test
    fun unpairedDashboardShowsUnconfiguredOpensSettingsAndFollowsAPairing() {
        val page = open()
        assertEquals("unconfigured", page.history().getString("state"))
        assertTrue(page.html().contains("relay.ready()"))
        find(page.activity.window.decorView, Button::class.java).single { it.text == "설정" }.performClick()
        // The settings button starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component!!.className)
        // Pairing between pause and resume shows that the dashboard reloads its state on resume,
        // going from unconfigured to ready.
        page.controller.pause()
        Host.pair()
        page.controller.resume()
        Host.settle()
        assertEquals("ready", page.history().getString("state"))
    }

    @Test
    fun unpairedPhoneWithAPendingPairingOpensItsRecovery() {
        StubServer.down = true
        // With the server down, this pairing attempt cannot finish. The dashboard then starts the
        // recovery-pairing action instead of showing history.
        PairingCoordinator.get(Host.app).attempt(PairingLink(StubServer.issueTicket(Host.DEVICE), Host.DEVICE), true)
        val page = open()
        assertEquals("kr.selverix.bankrelay.RECOVER_PAIRING", shadowOf(page.activity).nextStartedActivity.action)
    }

    @Test
    fun searchQueryRules() {
        assertEquals("a b", HistorySearchQuery.normalize("  a\t\n b "))
        // A blank query and one of 65 characters are both refused, while inner runs of whitespace
        // collapse to one space.
        assertTrue(runCatching { HistorySearchQuery.normalize(" ") }.isFailure)
        assertTrue(runCatching { HistorySearchQuery.normalize("x".repeat(65)) }.isFailure)
    }
}
