// The start: brings the stand-in server up, opens the launcher (DashboardActivity) under
// Robolectric and prints what it shows: the texts of its views and the state handed to its page.
// Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import kr.selverix.bankrelay.DashboardActivity
import kr.selverix.bankrelay.OtaRuntime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun dashboard() {
        StubServer.start()
        AndroidKeyStoreStub.install()
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        OtaRuntime.coordinator.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = find(activity.window.decorView, WebView::class.java).single()
        page.javascriptInterface("relay").let { it.javaClass.getMethod("ready").apply { isAccessible = true }.invoke(it) }
        shadowOf(Looper.getMainLooper()).idle()
        find(activity.window.decorView, TextView::class.java).filter { it.isShown && it.text.isNotEmpty() }
            .forEach { println("view: ${it.text}") }
        println("page: ${shadowOf(page).lastEvaluatedJavascript}")
        AndroidKeyStoreStub.remove()
    }

    private fun WebView.javascriptInterface(name: String): Any = shadowOf(this).getJavascriptInterface(name)
}

/** The views of a type under root, in layout order. */
fun <T : View> find(root: View, type: Class<T>): List<T> =
    (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
        ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(group.getChildAt(it), type) } } ?: emptyList())
