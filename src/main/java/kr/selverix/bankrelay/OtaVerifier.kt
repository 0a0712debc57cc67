/*
 * Checks signed over-the-air update manifests and the assets they name. verifyEnvelope parses a
 * two-field JSON envelope, verifies an RSA signature over the decoded payload, validates each
 * payload field and returns an OtaManifest. verifyAsset then checks downloaded bytes against that
 * manifest, and verifyRevision compares it with the highest revision already recorded. Every
 * failed check throws through require or error.
 */
package kr.selverix.bankrelay

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * The key is built once at construction, after stripping the PEM markers and all whitespace, and
 * construction throws if the modulus is shorter than 3072 bits.
 */
class OtaVerifier(publicPem: String) {
    private val key: RSAPublicKey = (KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicPem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s"), "")))) as RSAPublicKey)
        .also { require(it.modulus.bitLength() >= 3072) }

    fun verifyEnvelope(bytes: ByteArray): OtaManifest {
        // The size is bounded before any decoding, and an empty input is rejected.
        require(bytes.size in 1..MAX_MANIFEST_BYTES) { "manifest_size" }
        val root = FlatJson(utf8(bytes)).read()
        // The field set must match exactly, so an extra or a missing field both fail.
        require(root.keys == setOf("payload", "signature")) { "envelope_fields" }
        val payloadBytes = decode(root["payload"] as? String ?: error("payload_type"))
        val signature = decode(root["signature"] as? String ?: error("signature_type"))
        // The signature must be exactly as long as the key's modulus.
        require(payloadBytes.size in 1..8192 && signature.size == (key.modulus.bitLength() + 7) / 8)
        // The signature covers the exact decoded payload bytes, and it is checked before the
        // payload is parsed. For example, a 3072-bit key needs a 384-byte signature.
        val sig = Signature.getInstance("SHA256withRSA")
        sig.initVerify(key)
        sig.update(payloadBytes)
        require(sig.verify(signature)) { "signature_invalid" }
        val payload = FlatJson(utf8(payloadBytes)).read()
        require(payload.keys == setOf("schema", "applicationId", "runtimeVersion", "revision", "assetUrl", "sha256", "bytes")) { "payload_fields" }
        // Numbers are compared as Long values, so schema and runtimeVersion must both equal 1.
        require(payload["schema"] == 1L && payload["applicationId"] == APPLICATION_ID && payload["runtimeVersion"] == 1L) { "runtime_incompatible" }
        // The range 1 to Int.MAX_VALUE makes toInt lossless, and a revision of 0 is rejected.
        val revision = (payload["revision"] as? Long)?.takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: error("revision_invalid")
        val size = (payload["bytes"] as? Long)?.takeIf { it in 1..MAX_ASSET_BYTES }?.toInt() ?: error("asset_size")
        val hash = (payload["sha256"] as? String)?.takeIf { Regex("[0-9a-f]{64}").matches(it) } ?: error("asset_hash")
        val asset = payload["assetUrl"] as? String ?: error("asset_url")
        // The asset URL is fully determined by the revision and the content hash.
        require(asset == "${ASSET_BASE}ui-$revision-$hash.html") { "asset_origin_or_path" }
        // The envelope is rebuilt from the canonical Base64 strings, which contain no quotes that
        // would need escaping.
        val envelope = """{"payload":"${root["payload"]}","signature":"${root["signature"]}"}"""
        return OtaManifest(revision, asset, hash, size, envelope)
    }

    fun verifyAsset(manifest: OtaManifest, bytes: ByteArray) {
        require(bytes.size.toLong() == manifest.bytes.toLong() && bytes.size <= MAX_ASSET_BYTES) { "asset_size" }
        // Both hashes are lowercase hex strings, which is the form sha256 produces.
        require(sha256(bytes) == manifest.sha256) { "asset_hash" }
        // Rejects assets that are not valid UTF-8.
        utf8(bytes)
    }

    /**
     * With highest 7, revision 6 fails, and revision 7 passes only if its hash equals highestHash.
     */
    fun verifyRevision(manifest: OtaManifest, highest: Int, highestHash: String) {
        require(manifest.revision >= highest) { "revision_downgrade" }
        if (manifest.revision == highest) require(manifest.sha256 == highestHash) { "revision_reused" }
    }

    // Only accepts Base64 that re-encodes to the exact same text.
    private fun decode(value: String): ByteArray {
        // The decoder throws on characters outside the standard alphabet.
        val decoded = Base64.getDecoder().decode(value)
        require(Base64.getEncoder().encodeToString(decoded) == value) { "base64_noncanonical" }
        return decoded
    }

    companion object {
        const val APPLICATION_ID = "kr.selverix.bankrelay"
        const val ASSET_BASE = "https://ota-assets.example/bank-relay-ota/"
        const val MANIFEST_URL = "${ASSET_BASE}stable.json"
        const val MAX_MANIFEST_BYTES = 16_384
        const val MAX_ASSET_BYTES = 1_048_576
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        /**
         * REPORT makes bad input throw instead of being replaced silently.
         */
        fun utf8(bytes: ByteArray): String = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    }
}
