/*
 * Declares string encryption and decryption scoped by a domain name, plus identity, which maps a
 * value to a string. Only decrypt declares the checked crypto and keystore exceptions through
 * @Throws, so Java callers must handle them there.
 */
package kr.selverix.bankrelay

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

internal interface EventCipher {
    fun encrypt(plain: String, domain: String): String
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class)
    fun decrypt(box: String, domain: String): String
    fun identity(value: String): String
}
