// Fills a gap of the Robolectric host: its ShadowLinux opens files through RandomAccessFile, so
// Os.open on a directory fails with EIO. A directory gets a descriptor here, and fsync on it syncs
// the directory with FileChannel.force. Registered for every run in robolectric.properties.
package stubs

import android.system.ErrnoException
import java.io.FileDescriptor
import java.io.File
import java.nio.channels.FileChannel
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLinux
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinux : ShadowLinux() {
    @RealObject private lateinit var real: Any

    @Implementation
    @Throws(ErrnoException::class)
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
        if (!File(path).isDirectory) return super.open(path, flags, mode)
        return FileDescriptor().also { directories[it] = path }
    }

    @Implementation
    fun fsync(descriptor: FileDescriptor) {
        val path = directories[descriptor] ?: return reflector(Original::class.java, real).fsync(descriptor)
        FileChannel.open(File(path).toPath()).use { it.force(true) }
    }

    @Implementation
    fun close(descriptor: FileDescriptor) {
        directories.remove(descriptor) ?: reflector(Original::class.java, real).close(descriptor)
    }

    @ForType(className = "libcore.io.Linux")
    interface Original {
        @Direct fun fsync(descriptor: FileDescriptor)
        @Direct fun close(descriptor: FileDescriptor)
    }

    companion object {
        private val directories = Collections.synchronizedMap(WeakHashMap<FileDescriptor, String>())
    }
}
