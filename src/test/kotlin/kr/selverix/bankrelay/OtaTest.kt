/*
 * Checks the signed page-update path. StubServer publishes an HTML page under a revision and
 * returns its signed envelope. OtaVerifier checks the envelope against the app's bundled public
 * key, and OtaCache stages, promotes and refuses pages. The dashboard shows a verified newer page
 * and applies its relay-runtime-config meta tag. files/ota/state.json records the candidate, the
 * last good envelope and a rejected count.
 */
package kr.selverix.bankrelay

import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    @Before fun setUp() = Host.setUp()
    @After fun tearDown() = Host.tearDown()

    /**
     * The config sits in single quotes so its JSON double quotes need no escaping, which means a
     * config holding a single quote would end the attribute early.
     */
    private fun html(config: String, body: String = "") =
        "<html><head><meta name=\"relay-runtime-config\" content='$config'></head><body>$body</body></html>".toByteArray()

    private val verifier get() = OtaVerifier(Host.app.getString(R.string.ota_public_key))

    @Test
    fun newerPageIsVerifiedShownPromotedAndItsConfigApplies() {
        Host.pair()
        val html = html("""{"schemaVersion":1,"manualRefreshIntervalMs":60000}""", "revision 1")
        StubServer.publishPage(html, 1)
        val page = DashboardTest.open()
        assertEquals(String(html), page.html())
        assertEquals(60_000, page.state().getJSONObject("config").getInt("manualRefreshIntervalMs"))
        // With manualRefreshIntervalMs at 60,000, a refresh right after opening is answered with
        // the ask-later error.
        page.call("refresh", "")
        assertEquals("잠시 후 다시 확인해 주세요.", page.history().getString("error"))
        val state = JSONObject(File(Host.app.filesDir, "ota/state.json").readText())
        // Once shown and promoted, the page leaves no candidate, and the good envelope verifies as
        // revision 1.
        assertTrue(state.getString("candidate").isEmpty())
        assertEquals(1, verifier.verifyEnvelope(state.getString("good").toByteArray()).revision)
    }

    @Test
    fun pageWithABrokenRuntimeConfigIsRejected() {
        // A schemaVersion of 2 makes the page rejected. The dashboard keeps the bundled page,
        // which calls relay.ready(), and the rejected count becomes 1.
        StubServer.publishPage(html("""{"schemaVersion":2}"""), 1)
        val page = DashboardTest.open()
        assertTrue(page.html().contains("relay.ready()"))
        assertEquals(1, JSONObject(File(Host.app.filesDir, "ota/state.json").readText()).getInt("rejected"))
    }

    @Test
    fun badSignatureWrongHashAndOlderRevisionAreRefused() {
        val first = html("{\"schemaVersion\":1}", "one")
        val envelope = JSONObject(StubServer.publishPage(first, 2))
        // Adding one to the first signature byte is enough for verification to throw
        // signature_invalid.
        val forged = Base64.getDecoder().decode(envelope.getString("signature")).also { it[0] = (it[0] + 1).toByte() }
        val tampered = JSONObject().put("payload", envelope.getString("payload"))
            .put("signature", Base64.getEncoder().encodeToString(forged)).toString()
        assertEquals("signature_invalid", runCatching { verifier.verifyEnvelope(tampered.toByteArray()) }.exceptionOrNull()?.message)
        val manifest = verifier.verifyEnvelope(envelope.toString().toByteArray())
        val cache = OtaCache(File(Host.app.filesDir, "cache"), verifier, "bundled".toByteArray())
        // Zeroing the page's last byte changes its content from what the manifest signed, so
        // staging throws.
        assertTrue(runCatching { cache.stage(manifest, first.copyOf().also { it[it.size - 1] = 0 }) }.isFailure)
        val staged = cache.stage(manifest, first)!!
        // beginAttempt and then promote make revision 2 the last good page.
        assertTrue(cache.beginAttempt(staged) && cache.promote(staged))
        val older = verifier.verifyEnvelope(StubServer.publishPage(html("{\"schemaVersion\":1}", "zero"), 1).toByteArray())
        // A validly signed revision 1 after revision 2 throws revision_downgrade, and the same
        // revision 2 needs no download.
        assertEquals("revision_downgrade", runCatching { cache.shouldDownload(older) }.exceptionOrNull()?.message)
        assertEquals(2, cache.lastGood().revision)
        assertFalse(cache.shouldDownload(manifest))
    }

    @Test
    fun flatJsonRules() {
        assertEquals(mapOf("a" to "x/\u00e9", "b" to -12L), FlatJson("""{ "a" : "x\/\u00e9", "b":-12 }""").read())
        listOf("""{"a":1,"a":2}""", """{"a":{"b":1}}""", """{"a":1.5}""", """{"a":01}""", """{"a":true}""",
            """{"a":1} x""", """{"a":1,}""", "{\"a\":\"\n\"}").forEach {
            assertTrue(it, runCatching { FlatJson(it).read() }.isFailure)
        }
    }
}
