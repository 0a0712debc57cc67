package kr.selverix.bankrelay

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class AtomicPairingJournal(private val file: File) : PairingJournal {
    override fun read(): String? {
        if (!file.exists()) return null
        // The size range matches commit: an empty or oversized file fails instead of being
        // returned.
        require(file.length() in 1L..16_384L)
        return file.readText(Charsets.UTF_8)
    }

    override fun commit(encrypted: String): Boolean {
        val bytes = encrypted.toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..16_384)
        val parent = checkNotNull(file.parentFile)
        require(parent.isDirectory || parent.mkdirs())
        // Same directory keeps the move on one file system, as ATOMIC_MOVE needs; a leftover temp
        // is overwritten by the next commit.
        val temp = File(parent, "${file.name}.tmp")
        FileOutputStream(temp).use {
            it.write(bytes)
            // Flush the file data to disk before the rename.
            it.fd.sync()
        }
        // Replace the journal atomically with the temporary file.
        Files.move(
            temp.toPath(), file.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
        )
        // The directory sync persists the rename, not only the replacement file data.
        val descriptor = Os.open(parent.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
        // Failures throw instead of returning false.
        return true
    }
}
