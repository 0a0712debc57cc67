// Stand-in for the Android keystore ("AndroidKeyStore"), a device service Robolectric lacks: a
// JCA provider with an in-memory KeyStore and AES / HmacSHA256 key generators that take their
// alias from KeyGenParameterSpec. Registered by the tests and the start, never by main code.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    /**
     * Keys live only in this provider object, so install() replacing the provider drops every key,
     * unlike the Android keystore, which keeps keys across restarts.
     */
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(Spi("KeyStore", "AndroidKeyStore") { Store() })
        putService(Spi("KeyGenerator", "AES") { Generator("AES", 256) })
        putService(Spi("KeyGenerator", "HmacSHA256") { Generator("HmacSHA256", 256) })
    }

    private inner class Spi(type: String, algorithm: String, private val create: () -> Any) :
        Service(this, type, algorithm, AndroidKeyStoreStub::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secretKeys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secretKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = secretKeys.containsKey(alias)
        override fun engineSize() = secretKeys.size
        override fun engineIsKeyEntry(alias: String) = secretKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private inner class Generator(private val algorithm: String, private var bits: Int) : KeyGeneratorSpi() {
        private var alias: String? = null
        private val random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }

        override fun engineGenerateKey(): SecretKey {
            // The key is a SecretKeySpec that hands out its raw bytes through getEncoded, unlike
            // Android keystore keys, whose getEncoded gives null.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            secretKeys[checkNotNull(alias)] = key
            return key
        }
    }

    companion object {
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }

        fun remove() = Security.removeProvider("AndroidKeyStore")
    }
}
