package kr.selverix.bankrelay

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.util.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer
import stubs.find

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    @Before fun setUp() = Host.setUp()
    @After fun tearDown() = Host.tearDown()

    private val apk = ByteArray(150_000).also { Random(7).nextBytes(it) }
    private val downloads get() = shadowOf(Host.app.getSystemService(DownloadManager::class.java))

    /** The texts the update view shows, polled until one matches or about ten seconds pass. */
    private fun watch(until: (String) -> Boolean): List<String> {
        val page = DashboardTest.open()
        val view = find(page.activity.window.decorView, ApkUpdateController::class.java).single()
        val seen = ArrayList<String>()
        repeat(200) {
            val text = find(view, TextView::class.java).filter { it.visibility == View.VISIBLE }.joinToString(" | ") { it.text }
            if (view.visibility == View.VISIBLE && seen.lastOrNull() != text) seen += text
            if (until(text)) return seen
            Thread.sleep(50)
            Host.advance(if (seen.isEmpty()) 10 else 2_000)
        }
        return seen
    }

    @Test
    fun newerReleaseDownloadsAndTheCertificateCheckRefusesIt() {
        StubServer.publishApk(apk, "1.5.24", 35, ApkUpdateContract.CERTIFICATE)
        val seen = watch { it.contains("다운로드 재시도") }
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("새 버전 1.5.24 다운로드를 시작했습니다. 완료 후 Android 안내에 따라 설치해 주세요.", shadowOf(notice).message)
        assertEquals("새 버전 다운로드를 완료하지 못했습니다. 입금 수신은 계속 유지됩니다. | 다운로드 재시도", seen.last())
        assertTrue(StubServer.served.any { it.endsWith(".apk") })
    }

    @Test
    fun newerReleaseDuringAPollIsStillPolled() {
        StubServer.publishApk(apk, "1.5.24", 35, ApkUpdateContract.CERTIFICATE)
        val old = ApkUpdateContract.fetch()
        StubServer.publishApk(apk.copyOf(140_000), "1.5.25", 36, ApkUpdateContract.CERTIFICATE)
        val id = Host.app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse(old.apkUrl)))
        // resume polls the old download, then offers 1.5.25 while that poll still runs.
        Host.app.getSharedPreferences("apk_updates", Context.MODE_PRIVATE).edit().putString("tracked", old.json())
            .putLong("id", id).putLong("started", System.currentTimeMillis()).putInt("offered", 35)
            .putString("phase", "downloading").putString("latest", ApkUpdateContract.fetch().json()).commit()
        val seen = watch { it.contains("다운로드 재시도") }
        assertEquals("새 버전 다운로드를 완료하지 못했습니다. 입금 수신은 계속 유지됩니다. | 다운로드 재시도", seen.last())
    }

    @Test
    fun sameVersionStartsNothing() {
        StubServer.publishApk(apk, "1.5.23", 34, ApkUpdateContract.CERTIFICATE)
        val preferences = Host.app.getSharedPreferences("apk_updates", Context.MODE_PRIVATE)
        assertTrue(watch { preferences.contains("latest") }.isEmpty())
        assertEquals(0, downloads.requestCount)
        assertFalse(ApkUpdateContract.shouldAutoDownload(34, 35, 35))
    }
}
