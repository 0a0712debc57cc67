/*
 * Pairs through PairingActivity opened with the custom-scheme connect link, against the stub
 * server. open builds the activity and settles, so the redeem has finished before assertions, and
 * texts lists only the TextViews on screen. The tests cover single redemption and the messages for
 * used, unknown and malformed links. They also cover finishing an interrupted redeem through the
 * recovery intent, preserving an older device's unsent events, and the parsing rules of
 * PairingLink and RecoveryHoldContract.
 */
package kr.selverix.bankrelay

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer
import stubs.find

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @Before fun setUp() = Host.setUp()
    @After fun tearDown() = Host.tearDown()

    /**
     * linkRules below shows what a valid link needs: a ticket of exactly 43 characters with no
     * padding, and a device id in hyphenated form.
     */
    private fun link(ticket: String, device: String = Host.DEVICE) =
        "selverix-bank-relay://connect?ticket=$ticket&device=$device"

    private fun open(intent: Intent): PairingActivity {
        val activity = Robolectric.buildActivity(PairingActivity::class.java, intent).setup().get()
        Host.settle()
        return activity
    }

    private fun open(link: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * Hidden views are filtered out, so the lists reflect only the state the activity currently
     * shows.
     */
    private fun PairingActivity.texts() = find(window.decorView, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    @Test
    fun linkPairsOpensDashboardAndIsNotRedeemedTwice() {
        val link = link(StubServer.issueTicket(Host.DEVICE))
        val activity = open(link)
        val pairing = Host.repository.settings.read()!!
        assertEquals(Host.DEVICE, pairing.deviceId)
        // The saved token is the one the stub server recorded for this device.
        assertEquals(StubServer.devices[Host.DEVICE], pairing.token)
        Host.advance(800)
        // The dashboard starts only after 800 ms of main-looper time have passed.
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Opening the same link again shows the connected text without redeeming, so the server
        // counts one redeem.
        assertTrue(open(link).texts().contains("연결되었습니다"))
        assertEquals(1, StubServer.redeems)
    }

    @Test
    fun usedUnknownAndMalformedLinksShowTheirFailure() {
        val used = StubServer.issueTicket(Host.DEVICE)
        // Redeeming the ticket directly first makes its link a used one before any activity opens
        // it.
        PairingTransport().redeem(PendingPairing(used, Host.DEVICE, "u".repeat(43)))
        // The second link replaces the first one's expired journal, and so does the third.
        listOf(used, "A".repeat(43)).forEach { ticket ->
            val texts = open(link(ticket)).texts()
            assertTrue(texts.contains("연결 링크가 만료되었거나 이미 사용되었습니다. 새 연결 링크를 받아 주세요."))
            assertTrue(texts.contains("다시 시도"))
        }
        open(link(StubServer.issueTicket(Host.DEVICE)))
        assertEquals(Host.DEVICE, Host.repository.settings.read()!!.deviceId)
        val malformed = open("selverix-bank-relay://connect?ticket=short&device=${Host.DEVICE}")
        // A too-short ticket gives exactly these three shown texts, ending with the retry button.
        assertEquals(listOf("다온", "연결 링크를 확인해 주세요", "다시 시도"), malformed.texts())
    }

    @Test
    fun interruptedPairingFinishesThroughTheRecoveryIntent() {
        val ticket = StubServer.issueTicket(Host.DEVICE)
        StubServer.down = true
        val activity = open(link(ticket))
        val retry = find(activity.window.decorView, Button::class.java).first { it.text == "다시 시도" }
        // While the server is down the retry button is disabled, nothing is saved, and a recovery
        // journal remains.
        assertFalse(retry.isEnabled)
        assertNull(Host.repository.settings.read())
        assertTrue(PairingCoordinator.get(Host.app).hasRecovery())
        StubServer.down = false
        // Without a tap the journal waits out its retry time before it redeems again.
        assertTrue(open(PairingActivity.recoveryIntent(Host.app)).texts().contains("서버에 연결하지 못했습니다. 잠시 후 다시 시도해 주세요."))
        // About two seconds of real time pass, over the journal's retry time, so the next recovery
        // intent redeems and clears the journal.
        Thread.sleep(2_100)
        open(PairingActivity.recoveryIntent(Host.app))
        assertEquals(Host.DEVICE, Host.repository.settings.read()!!.deviceId)
        assertFalse(PairingCoordinator.get(Host.app).hasRecovery())
    }

    @Test
    fun preserveHoldsUnsentRecordsAndPairsTheNewDevice() {
        val legacy = Host.pair(Host.LEGACY)
        Host.settle()
        // One event queued under the legacy device leaves an unsent record, so the new link is
        // blocked until it is preserved.
        val event = RelayEvent(Host.repository.box.identity("held"), legacy.deviceId, "a".repeat(64), "입금", "입금 10,000원 홍길동", 1L)
        assertTrue(Host.repository.queue.enqueue(event))
        val activity = open(link(StubServer.issueTicket(Host.DEVICE)))
        assertTrue(activity.texts().contains(PairingExchange.BLOCKED))
        val preserve = find(activity.window.decorView, Button::class.java).first { it.text == "미전송 1건 보관 후 연결 복구" }
        assertEquals(View.VISIBLE, preserve.visibility)
        preserve.performClick()
        // The preserve action only runs after its confirmation dialog is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals(Host.DEVICE, Host.repository.settings.read()!!.deviceId)
        assertEquals(1, Host.repository.queue.recoveryHoldCount())
        // Even after 60 seconds of looper time, the held record is not sent to the server; it
        // stays held in the connected state.
        Host.advance(60_000)
        assertTrue(StubServer.events.isEmpty())
        assertEquals("connected", Host.repository.queue.recoveryHoldState())
    }

    @Test
    fun linkRules() {
        val ticket = "T".repeat(43)
        val upper = Host.DEVICE.uppercase()
        // An uppercase device id in the link parses to its lowercase form. The ticket and device
        // can also come as separate arguments to a bare connect link.
        assertEquals(PairingLink(ticket, Host.DEVICE), PairingLink.parse(link(ticket, upper), null, null))
        assertEquals(PairingLink(ticket, Host.DEVICE), PairingLink.parse("selverix-bank-relay://connect", ticket, Host.DEVICE))
        // Each of these is refused: another host, another scheme, a 42-character ticket, a
        // trailing "=", and a device id without hyphens.
        listOf(
            link(ticket).replace("connect", "other"),
            link(ticket).replace("selverix-bank-relay", "https"),
            link("T".repeat(42)),
            link("T".repeat(43) + "="),
            link(ticket, Host.DEVICE.replace("-", "")),
        ).forEach { bad -> assertTrue(bad, runCatching { PairingLink.parse(bad, null, null) }.isFailure) }
        // A hold is permitted only from a different device id, and an uppercase legacy id does not
        // qualify.
        assertTrue(RecoveryHoldContract.permits(Host.LEGACY, Host.DEVICE))
        assertFalse(RecoveryHoldContract.permits(Host.DEVICE, Host.DEVICE))
        assertFalse(RecoveryHoldContract.permits(Host.LEGACY.uppercase(), Host.DEVICE))
        // The ticket hash is 64 lowercase hex characters.
        assertTrue(Regex("[0-9a-f]{64}").matches(RecoveryHoldContract.ticketHash(ticket)))
    }
}
