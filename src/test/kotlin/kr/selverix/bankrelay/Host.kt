/*
 * Shared fixture for the Robolectric tests. setUp starts and resets the stub server, installs the
 * keystore stub, and clears the process-wide singletons by reflection, so every test pairs and
 * queues from scratch on its new application. Tests wait for the app's executors and main looper
 * through settle and advance. pair redeems a fresh ticket through PairingCoordinator, and
 * notification builds the StatusBarNotification the listener receives.
 */
package kr.selverix.bankrelay

import android.app.Application
import android.app.Notification
import android.os.Looper
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.StubServer

/** Test helpers: the host's stand-ins per test, and waits for the app's own threads. */
internal object Host {
    const val DEVICE = "8c1f3b52-6a7e-4d0b-9f2a-1e5c7d9b3a40"
    const val LEGACY = "275d270a-864b-4096-8f27-5911d0a6d7b9"

    val app: Application get() = RuntimeEnvironment.getApplication()
    val repository get() = RelayRepository.get(app)

    fun setUp() {
        StubServer.start()
        StubServer.reset()
        AndroidKeyStoreStub.install()
        // A new application per test: the process-wide singletons start over with it.
        listOf(RelayRepository::class.java, PairingCoordinator::class.java).forEach {
            val field = it.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? RelayRepository)?.queue?.close()
            field.set(null, null)
        }
        // The OTA coordinator itself is kept, and only its store field is cleared so it loads
        // state again.
        OtaCoordinator::class.java.getDeclaredField("store").apply { isAccessible = true }.set(OtaRuntime.coordinator, null)
        // The listener-connected flag lives in settings, so each test starts with it false until
        // onListenerConnected runs.
        RelaySettings(app, SecretBox()).setListenerConnected(false)
    }

    fun tearDown() = AndroidKeyStoreStub.remove()

    /** Runs what the app's executors and the main looper have queued, until both are quiet. */
    fun settle(vararg executors: ExecutorService = arrayOf(repository.io, OtaRuntime.coordinator.executor,
        PairingCoordinator.get(app).executor)) {
        // An empty task's get() waits until each executor reaches it, then the main looper runs
        // what was posted. Four rounds cover work that hops between executors and looper up to
        // four times, but a longer chain is not waited for.
        repeat(4) {
            executors.forEach { it.submit {}.get() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun pair(deviceId: String = DEVICE): Pairing {
        // check stops the test at once if pairing did not connect, so read()!! below then has a
        // saved pairing.
        check(PairingCoordinator.get(app).attempt(PairingLink(StubServer.issueTicket(deviceId), deviceId), true).connected)
        return repository.settings.read()!!
    }

    fun notification(title: String, text: String, key: Int = 1, postTime: Long = 1_000L) = StatusBarNotification(
        "kr.example.bank", "kr.example.bank", key, null, 0, 0, 0,
        Notification.Builder(app, "deposits").setContentTitle(title).setContentText(text).build(),
        UserHandle.getUserHandleForUid(0), postTime,
    )
}
