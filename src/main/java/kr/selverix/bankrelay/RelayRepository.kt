/*
 * Keeps one process-wide RelayRepository holding the relay's shared secret box, settings, event
 * queue, transport, worker thread and locks.
 */
package kr.selverix.bankrelay

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

internal class RelayRepository private constructor(context: Context) {
    val box = SecretBox()
    val settings = RelaySettings(context, box)
    val queue = EventQueue(context, box)
    val transport = RelayTransport()
    /**
     * A single thread, so tasks submitted here run one at a time in order.
     */
    val io: ExecutorService = Executors.newSingleThreadExecutor()
    val deliveryLock = ReentrantLock()
    val pairingLock = Object()

    companion object {
        @Volatile
        private var instance: RelayRepository? = null

        fun get(context: Context): RelayRepository =
            instance ?: synchronized(this) {
                instance ?: RelayRepository(context.applicationContext).also { instance = it }
            }
    }
}
