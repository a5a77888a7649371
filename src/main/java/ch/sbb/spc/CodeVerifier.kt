package ch.sbb.spc

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * PKCE (RFC 7636): a random verifier and its S256 challenge.
 */
object CodeVerifier {
    private const val CODE_VERIFIER_BYTES = 64
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /**
     * 86 characters of base64url, within the 43 to 128 unreserved characters that PKCE allows.
     */
    fun generateRandomCodeVerifier(): String {
        val bytes = ByteArray(CODE_VERIFIER_BYTES).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(bytes, FLAGS)
    }

    fun deriveCodeVerifierChallenge(codeVerifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, FLAGS)
    }

    fun getCodeVerifierChallengeMethod(): String = "S256"
}
