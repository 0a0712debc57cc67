/*
 * Keeps the state of over-the-air UI revisions in a JSON file, and the HTML assets in files named
 * by revision and hash. The state holds a candidate, a good and a previous envelope, the highest
 * revision and hash seen, and the highest rejected revision. Updates follow the order
 * shouldDownload, then stage, then beginAttempt, then promote. reject, bootstrap and failed checks
 * fall back through lastGood to the bundled bytes. Every state change is written through
 * atomicWrite, and each public method that touches state is synchronized.
 */
package kr.selverix.bankrelay

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class OtaCache(private val directory: File, private val verifier: OtaVerifier, private val bundled: ByteArray) {
    private val stateFile = File(directory, "state.json")
    /**
     * The candidate, good and previous slots hold envelope strings, and an empty string marks a
     * slot as unset, as the isEmpty checks show.
     */
    private var state: JSONObject

    init {
        // If the directory is missing and cannot be created, require throws and no cache is built.
        require(directory.isDirectory || directory.mkdirs())
        state = if (stateFile.exists()) {
            // An empty state file, or one over 64 KiB, makes construction fail instead of being
            // reset.
            require(stateFile.length() in 1..65536) { "cache_state_corrupt" }
            JSONObject(stateFile.readText(Charsets.UTF_8)).also {
                // "attempted" is not required here, so later reads use optBoolean with false as
                // the default.
                require(it.getInt("version") == 1 && it.getInt("highest") >= 0)
                require(
                    it.has("highestHash") &&
                        it.has("rejected") &&
                        it.has("good") &&
                        it.has("previous") &&
                        it.has("candidate")
                )
            }
        } else {
            // A fresh state starts with highest 0 and all envelope slots empty.
            JSONObject()
                .put("version", 1)
                .put("highest", 0)
                .put("highestHash", "")
                .put("rejected", 0)
                .put("good", "")
                .put("previous", "")
                .put("candidate", "")
                .put("attempted", false)
        }
    }

    @Synchronized fun bootstrap(): DashboardDocument {
        if (state.getString("candidate").isNotEmpty()) {
            // A candidate that was already attempted once did not get promoted, so drop it.
            if (!state.optBoolean("attempted", false)) {
                return resumeDocument()
            }
            // discardPending raises rejected to highest, which is the candidate's revision because
            // stage sets both together.
            discardPending()
        }
        return lastGood()
    }

    @Synchronized fun shouldDownload(manifest: OtaManifest): Boolean {
        // This runs before every other check, with the stored highest revision and hash.
        verifier.verifyRevision(manifest, state.getInt("highest"), state.getString("highestHash"))
        // Only equality is tested, so with rejected 5 a manifest for revision 5 is skipped, while
        // 4 or 6 still continue.
        if (manifest.revision == state.getInt("rejected")) return false
        // While a candidate is pending, nothing new is downloaded until it is promoted, rejected
        // or discarded.
        if (state.getString("candidate").isNotEmpty()) return false
        val good = state.getString("good")
        return good.isEmpty() || verifier.verifyEnvelope(good.toByteArray(Charsets.UTF_8)).let {
            it.revision != manifest.revision || it.sha256 != manifest.sha256
        }
    }

    @Synchronized fun resumeDocument(): DashboardDocument {
        val envelope = state.getString("candidate")
        if (envelope.isEmpty()) return lastGood()
        // Any exception from verification or from boundedAsset, such as a length mismatch, becomes
        // null, and the candidate is then discarded.
        val document = runCatching {
            val manifest = verifier.verifyEnvelope(envelope.toByteArray(Charsets.UTF_8))
            val bytes = boundedAsset(manifest)
            verifier.verifyAsset(manifest, bytes)
            DashboardDocument(manifest, bytes, true)
        }.getOrNull()
        if (document != null) return document
        discardPending()
        return lastGood()
    }

    @Synchronized fun stage(manifest: OtaManifest, html: ByteArray): DashboardDocument? {
        // shouldDownload runs again under this lock, so the same manifest checks apply at staging
        // time.
        if (!shouldDownload(manifest)) return null
        verifier.verifyAsset(manifest, html)
        // The asset is written before the state is persisted, so a persisted candidate always has
        // its file on disk first.
        atomicWrite(assetFile(manifest), html)
        state
            .put("highest", manifest.revision)
            .put("highestHash", manifest.sha256)
            .put("candidate", manifest.envelope)
            .put("attempted", false)
        persist()
        return DashboardDocument(manifest, html.copyOf(), true)
    }

    @Synchronized fun beginAttempt(document: DashboardDocument): Boolean {
        // Only the current candidate, matched by revision and hash, can be marked as attempted.
        if (!same(state.getString("candidate"), document)) return false
        state.put("attempted", true)
        persist()
        return true
    }

    @Synchronized fun promote(document: DashboardDocument): Boolean {
        // promote succeeds only after beginAttempt.
        if (!state.optBoolean("attempted", false)) return false
        val envelope = state.getString("candidate")
        if (envelope.isEmpty()) return false
        val manifest = verifier.verifyEnvelope(envelope.toByteArray(Charsets.UTF_8))
        if (document.revision != manifest.revision || document.hash != manifest.sha256) return false
        // The asset is read again from disk before promotion, and boundedAsset throws on a length
        // mismatch before any state changes.
        verifier.verifyAsset(manifest, boundedAsset(manifest))
        state
            .put("previous", state.getString("good"))
            .put("good", envelope)
            .put("candidate", "")
            .put("attempted", false)
        persist()
        return true
    }

    @Synchronized fun reject(document: DashboardDocument): DashboardDocument {
        // Revision 0 goes straight to the bundled document and leaves the state unchanged.
        if (document.revision == 0) return builtin()
        if (same(state.getString("candidate"), document)) {
            state.put("candidate", "").put("attempted", false)
        } else if (same(state.getString("good"), document)) {
            state.put("good", state.getString("previous")).put("previous", "")
        } else {
            // A document that matches neither slot changes nothing, not even rejected.
            return lastGood()
        }
        // maxOf never lowers rejected: with rejected 7, rejecting revision 5 leaves it at 7.
        state.put("rejected", maxOf(state.getInt("rejected"), document.revision))
        persist()
        return lastGood()
    }

    @Synchronized fun lastGood(): DashboardDocument {
        // Try the current good envelope, then fall back once to the previous one.
        repeat(2) {
            // Each failed pass moves previous into good and clears previous. After two failures,
            // both slots have been used up.
            val envelope = state.getString("good")
            if (envelope.isEmpty()) return builtin()
            val document = runCatching {
                val manifest = verifier.verifyEnvelope(envelope.toByteArray(Charsets.UTF_8))
                // A good revision above the recorded highest is treated as invalid.
                require(manifest.revision <= state.getInt("highest"))
                val bytes = boundedAsset(manifest)
                verifier.verifyAsset(manifest, bytes)
                DashboardDocument(manifest, bytes)
            }.getOrNull()
            if (document != null) return document
            state.put("good", state.getString("previous")).put("previous", "")
            persist()
        }
        return builtin()
    }

    /**
     * Returns a new copy of the bundled bytes with a null manifest. It reads no state, so it needs
     * no lock.
     */
    fun builtin(): DashboardDocument = DashboardDocument(null, bundled.copyOf())

    private fun discardPending() {
        state.put("rejected", maxOf(state.getInt("rejected"), state.getInt("highest")))
            .put("candidate", "")
            .put("attempted", false)
        persist()
    }

    private fun same(envelope: String, document: DashboardDocument): Boolean {
        if (envelope.isEmpty()) return false
        // This is not wrapped in runCatching, so anything verifyEnvelope throws reaches
        // beginAttempt or reject.
        val manifest = verifier.verifyEnvelope(envelope.toByteArray(Charsets.UTF_8))
        return manifest.revision == document.revision && manifest.sha256 == document.hash
    }

    /**
     * Each revision and hash pair gets its own file, and this class never deletes any of them.
     */
    private fun assetFile(manifest: OtaManifest): File = File(directory, "ui-${manifest.revision}-${manifest.sha256}.html")

    private fun boundedAsset(manifest: OtaManifest): ByteArray {
        val file = assetFile(manifest)
        // The length is checked against manifest.bytes before reading, so a file of the wrong size
        // is never loaded.
        require(file.length() == manifest.bytes.toLong())
        return file.readBytes()
    }

    private fun persist() = atomicWrite(stateFile, state.toString().toByteArray(Charsets.UTF_8))

    // Writes to a synced temporary file first, then moves it over the target.
    private fun atomicWrite(target: File, bytes: ByteArray) {
        // The temporary file sits in the same directory, so the move stays on one filesystem, as
        // ATOMIC_MOVE needs.
        val temporary = File(directory, "${target.name}.tmp")
        FileOutputStream(temporary).use {
            it.write(bytes)
            it.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }
}
