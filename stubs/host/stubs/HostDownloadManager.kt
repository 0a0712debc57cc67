// Fills two gaps of Robolectric's DownloadManager: its ids start at 0 (a real DownloadManager's
// are positive), and it never fetches a file. Here an enqueued request is fetched over HTTPS into
// its destination on a background thread, with the status and sizes moving as the bytes arrive.
// Registered for every run in robolectric.properties.
package stubs

import android.app.DownloadManager
import android.net.Uri
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class HostDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        var id = super.enqueue(request)
        if (id == 0L) {
            super.remove(0L)
            id = super.enqueue(request)
        }
        val shadow = Shadow.extract<ShadowRequest>(request)
        // As on a device, the size is unknown (-1) until the server tells it.
        shadow.totalSize = -1
        shadow.status = DownloadManager.STATUS_PENDING
        Thread { fetch(shadow) }.start()
        return id
    }

    @Implementation
    fun getUriForDownloadedFile(id: Long): Uri? =
        getRequest(id)?.let { Shadow.extract<ShadowRequest>(it) }
            ?.takeIf { it.status == DownloadManager.STATUS_SUCCESSFUL }?.destination

    private fun fetch(request: ShadowRequest) {
        try {
            val connection = URL(request.uri.toString()).openConnection() as HttpsURLConnection
            try {
                check(connection.responseCode == 200)
                request.totalSize = connection.contentLengthLong
                request.status = DownloadManager.STATUS_RUNNING
                val target = File(checkNotNull(request.destination.path))
                target.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            request.bytesSoFar += read
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            request.status = DownloadManager.STATUS_SUCCESSFUL
        } catch (e: Exception) {
            request.status = DownloadManager.STATUS_FAILED
        }
    }
}
