/*
 * Implements EventCipher with two Android Keystore keys, each looked up or created on first use.
 * An AES-256 GCM key seals text into versioned boxes bound to a caller-given domain, and an
 * HMAC-SHA256 key derives stable hex identities. The key getters are synchronized on this
 * instance, so concurrent first calls here do not both generate a key. A box opens only with the
 * same key and the same domain used to seal it.
 */
package kr.selverix.bankrelay

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecretBox : EventCipher {
    /**
     * AndroidKeyStore is loaded with a null parameter, which it requires before any getKey call.
     */
    private val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    @Synchronized
    private fun aesKey(): SecretKey {
        // An existing key under the alias is reused; otherwise generateKey creates one and stores
        // it under that alias.
        val current = store.getKey(AES_ALIAS, null) as? SecretKey
        if (current != null) return current
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                AES_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    @Synchronized
    private fun identityKey(): SecretKey {
        val current = store.getKey(IDENTITY_ALIAS, null) as? SecretKey
        if (current != null) return current
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                IDENTITY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    // Box format: "<version>.<base64 iv>.<base64 ciphertext>", with the domain bound as AAD.
    override fun encrypt(plain: String, domain: String): String {
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        // No IV is passed, so the cipher picks a fresh one, which is read back from cipher.iv
        // after init.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey())
        // The domain is not stored in the box, so decrypt must be given the same string or GCM
        // authentication fails.
        cipher.updateAAD(domain.toByteArray(Charsets.UTF_8))
        val nonce = encode(cipher.iv)
        val ciphertext = encode(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
        return "$VERSION.$nonce.$ciphertext"
    }

    override fun decrypt(box: String, domain: String): String {
        val parts = box.split('.')
        // Throws IllegalArgumentException on a wrong part count or version; the Base64 alphabet
        // has no '.', so a well-formed box always splits into exactly three parts.
        require(parts.size == 3 && parts[0] == VERSION)
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            aesKey(),
            GCMParameterSpec(GCM_TAG_BITS, decode(parts[1])),
        )
        cipher.updateAAD(domain.toByteArray(Charsets.UTF_8))
        // doFinal throws if the IV, ciphertext or domain differ from what was sealed.
        return cipher.doFinal(decode(parts[2])).toString(Charsets.UTF_8)
    }

    override fun identity(value: String): String {
        val mac = Mac.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256)
        mac.init(identityKey())
        // The 32-byte MAC becomes 64 lowercase hex characters; masking with 0xff stops negative
        // bytes from sign-extending.
        return mac.doFinal(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private fun encode(value: ByteArray) = Base64.encodeToString(value, Base64.NO_WRAP)

    private fun decode(value: String) = Base64.decode(value, Base64.NO_WRAP)

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_ALIAS = "selverix.bankrelay.aes.v1"
        private const val IDENTITY_ALIAS = "selverix.bankrelay.identity.v1"
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_BITS = 256
        private const val GCM_TAG_BITS = 128
        private const val VERSION = "1"
    }
}
