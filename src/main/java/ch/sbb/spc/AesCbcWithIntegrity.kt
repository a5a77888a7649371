/*
 * Encrypts strings with AES-CBC under a fresh random IV and authenticates the IV and ciphertext
 * with HMAC-SHA256 under a separate key, checking that tag before anything is decrypted.
 * generateKey or keys supplies a SecretKeys pair, and encrypt returns a CipherTextIvMac whose
 * toString is the transport form. The String constructor and decryptString reverse that form. Both
 * directions share the private mac helper, so the tag always covers the IV followed by the
 * ciphertext. Parts are joined with ':', which the standard Base64 alphabet never contains, so
 * splitting is unambiguous.
 */
package ch.sbb.spc

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-CBC encryption with an HMAC-SHA256 over IV and ciphertext, checked before decrypting.
 * Keys and ciphertexts travel as strings of Base64 parts joined by ':'.
 */
object AesCbcWithIntegrity {
    /**
     * The key algorithm name, used both to generate the AES key and to rebuild it in keys().
     */
    private const val CIPHER = "AES"
    private const val CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val HMAC_ALGORITHM = "HmacSHA256"
    /**
     * 128 bits gives a 16-byte key, which Base64 encodes to 24 characters.
     */
    private const val AES_KEY_LENGTH_BITS = 128
    /**
     * CBC needs an IV of exactly one AES block, which is 16 bytes.
     */
    private const val IV_LENGTH_BYTES = 16
    private const val HMAC_KEY_LENGTH_BITS = 256

    /**
     * The AES key and the HMAC key; toString() gives "confidentialityKey:integrityKey".
     */
    class SecretKeys(val confidentialityKey: SecretKey, val integrityKey: SecretKey) {
        /**
         * A 16-byte AES key (24 characters) and a 32-byte HMAC key (44 characters) give a
         * 69-character string.
         */
        override fun toString(): String =
            encode(confidentialityKey.encoded) + ":" + encode(integrityKey.encoded)
    }

    /**
     * Ciphertext with its IV and MAC; toString() gives "iv:mac:cipherText" and the String
     * constructor parses it back.
     */
    class CipherTextIvMac(val cipherText: ByteArray, val iv: ByteArray, val mac: ByteArray) {
        /**
         * parts returns the pieces in serialized order [iv, mac, cipherText], and the private
         * constructor reorders them for the primary constructor.
         */
        constructor(base64IvAndCiphertext: String) : this(parts(base64IvAndCiphertext, 3))

        private constructor(parts: List<ByteArray>) : this(parts[2], parts[0], parts[1])

        override fun toString(): String = encode(iv) + ":" + encode(mac) + ":" + encode(cipherText)
    }

    @Throws(GeneralSecurityException::class)
    fun generateKey(): SecretKeys {
        val keyGenerator = KeyGenerator.getInstance(CIPHER)
        keyGenerator.init(AES_KEY_LENGTH_BITS)
        // The HMAC key is 32 raw random bytes wrapped as a SecretKeySpec, not made by a
        // KeyGenerator.
        val integrityKey = ByteArray(HMAC_KEY_LENGTH_BITS / 8).also { SecureRandom().nextBytes(it) }
        return SecretKeys(keyGenerator.generateKey(), SecretKeySpec(integrityKey, HMAC_ALGORITHM))
    }

    /**
     * Parses the string that [SecretKeys.toString] gives; a malformed one throws
     * IllegalArgumentException.
     */
    fun keys(keysStr: String): SecretKeys {
        // Bad Base64 or a part count other than two throws IllegalArgumentException, and key
        // lengths are not checked here.
        val parts = parts(keysStr, 2)
        return SecretKeys(SecretKeySpec(parts[0], CIPHER), SecretKeySpec(parts[1], HMAC_ALGORITHM))
    }

    @Throws(GeneralSecurityException::class)
    fun encrypt(plaintext: String, secretKeys: SecretKeys): CipherTextIvMac {
        // A new IV on each call means the same plaintext encrypts differently each time.
        val iv = ByteArray(IV_LENGTH_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeys.confidentialityKey, IvParameterSpec(iv))
        // PKCS5 padding rounds up to whole blocks, so a 5-byte plaintext gives 16 bytes of
        // ciphertext and a 16-byte plaintext gives 32.
        val cipherText = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return CipherTextIvMac(cipherText, iv, mac(iv, cipherText, secretKeys.integrityKey))
    }

    /**
     * Throws GeneralSecurityException when the MAC does not match, before anything is decrypted.
     */
    @Throws(GeneralSecurityException::class)
    fun decryptString(civ: CipherTextIvMac, secretKeys: SecretKeys): String {
        // MessageDigest.isEqual does not stop at the first differing byte, and a tag of the wrong
        // length never matches.
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, secretKeys.integrityKey), civ.mac)) {
            throw GeneralSecurityException("MAC check failed")
        }
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKeys.confidentialityKey, IvParameterSpec(civ.iv))
        return String(cipher.doFinal(civ.cipherText), Charsets.UTF_8)
    }

    private fun mac(iv: ByteArray, cipherText: ByteArray, integrityKey: SecretKey): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(integrityKey)
        // The IV goes in first and the ciphertext follows through doFinal, so encrypt and decrypt
        // must feed the same order.
        mac.update(iv)
        return mac.doFinal(cipherText)
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun parts(joined: String, count: Int): List<ByteArray> {
        val parts = joined.split(":")
        // Kotlin's split keeps empty pieces, so "a:b:" yields three parts and fails when two are
        // expected.
        require(parts.size == count) { "Expected $count parts, found ${parts.size}" }
        return parts.map { Base64.decode(it, Base64.NO_WRAP) }
    }
}
