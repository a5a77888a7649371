package ch.sbb.spc

import android.content.Context
import ch.sbb.spc.AesCbcWithIntegrity.CipherTextIvMac
import ch.sbb.spc.AesCbcWithIntegrity.SecretKeys
import ch.sbb.spc.DiscoveryRepository.DiscoveryDataPersistence
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException
import org.slf4j.LoggerFactory

class TokenStore @Throws(IllegalArgumentException::class) constructor(context: Context, keyStoreAlias: String) : Store(context, keyStoreAlias) {
    private var inMemoryTokenCipherText: CipherTextIvMac? = null
    private var inMemoryTokenCipherKey: SecretKeys? = null
    private val ACCESS_TOKEN = "access_token"
    private val REFRESH_TOKEN = "refresh_token"
    private val TOKEN_METADATA = "token_metadata"
    private val OIDC_TOKEN = "oidc_token"
    private val CIPHER_KEY = "cipher_key"
    private val LOGGED_IN_SUBJECT = "logged_in_subject"
    private val ACCESS_TOKEN_PREFIX = "token_prefix"
    private val DISCOVERY = "discovery"
    private val DISCOVERY_CIPHER_KEY = "discovery_key"

    private val inMemoryToken: Token?
        get() {
            if (inMemoryTokenCipherText == null || inMemoryTokenCipherKey == null) {
                return null
            }
            try {
                // The token is decrypted again on every read, and any decryption failure counts as
                // "no token".
                val json = AesCbcWithIntegrity.decryptString(inMemoryTokenCipherText!!, inMemoryTokenCipherKey!!)
                return Gson().fromJson(json, Token::class.java)
            } catch (ignored: UnsupportedEncodingException) {
                // Ignored: will return null (no token) below
            } catch (ignored: GeneralSecurityException) {
                // Ignored: will return null (no token) below
            }
            return null
        }

    private val isSafeToStoreInMemory: Boolean
        get() {
            // The token is held in memory only outside emulators and non-debuggable builds.
            // Otherwise a failed keystore means no token is kept at all.
            return !DeviceTools.isRunningInEmulator && !DeviceTools.isDebuggable(context)
        }

    init {
        // Migration runs on every construction, so an old OAuth token is copied into the OIDC slot
        // the first time and its keys are gone afterwards.
        migrateOAuthToOidc()
    }

    private fun migrateOAuthToOidc() {
        // If there is an oauth token, push it to the new oidc token spot.
        val oauthToken = loadOAuthToken()
        if (!oauthToken.accessToken.isNullOrEmpty() &&
            !oauthToken.refreshToken.isNullOrEmpty()
        ) {
            storeOIDCToken(oauthToken)
        }
        // The old keys are removed whether or not migration stored anything, so a legacy token
        // missing its access or refresh part is simply dropped.
        deleteOAuthToken()
    }

    /**
     * Loads everything needed from the old OAuth store if it exists.  This only goes to support
     * functionality for migration
     * @return
     */
    @Synchronized private fun loadOAuthToken() : Token {
        try {
            if (isKeyStoreAvailable) {
                // Legacy entries are keyed with a DEFAULT_USER prefix, while OIDC entries use bare
                // keys.
                val tokenMetaData = prefs.getString(DEFAULT_USER + TOKEN_METADATA, null)
                if (tokenMetaData.isNullOrEmpty()) {
                    return Token()
                }
                val encryptedAccessToken = prefs.getString(DEFAULT_USER + ACCESS_TOKEN, null)
                val accessToken = encryption.decryptString(encryptedAccessToken, keyStoreAlias)
                if (accessToken.isNullOrEmpty()) {
                    return Token()
                }
                val encryptedRefreshToken = prefs.getString(DEFAULT_USER + REFRESH_TOKEN, null)
                val refreshToken = encryption.decryptString(encryptedRefreshToken, keyStoreAlias)
                try {
                    val parsedToken = gson.fromJson(tokenMetaData, Token::class.java) ?: return Token()
                    // The metadata JSON carries everything except the tokens themselves, which
                    // were encrypted separately and are put back here.
                    return parsedToken.copy(accessToken = accessToken, refreshToken = refreshToken)
                } catch (e: JsonSyntaxException) {
                    LOGGER.error("Unable to load token: json conversion", e)
                }

                return Token()
            }
            return Token()
        } catch (e: SecurityException) {
            LOGGER.error("Loading of tokens failed: ", e)
        }

        // Reached only after a SecurityException. It resets the keystore and wipes the OIDC token
        // too.
        handleKeyStoreProblem()
        return Token()
    }

    /**
     * Saves token to shared preference. Requires to have a valid keystore alias.
     * @param token
     */
    @Synchronized
    fun storeOIDCToken(token: Token?) {
        if (token == null) {
            LOGGER.error("Unable to save tokens: supplied tokens invalid.")
            return
        }

        try {
            // Save tokens: store the token's metadata...
            val jsonToken = Gson().toJson(token)
            // A fresh AES key is made on every save. The key is stored wrapped by the keystore
            // alias, next to the ciphertext it opens.
            val cipherKey = AesCbcWithIntegrity.generateKey()
            val cipherText = AesCbcWithIntegrity.encrypt(jsonToken, cipherKey)

            // ...and save that metadata and the tokens in a secure location if possible.
            if (isKeyStoreAvailable) {
                val editor = prefs.edit()
                editor.putString(OIDC_TOKEN, cipherText.toString())
                editor.putString(CIPHER_KEY, encryption.encryptString(cipherKey.toString(), keyStoreAlias))
                editor.apply()
            } else if (isSafeToStoreInMemory) {
                LOGGER.warn("KeyStore not available. Only able to keep token temporarily.")
                // In the unlikely event keyStore is not available at this point, keep token in memory.
                inMemoryTokenCipherKey = cipherKey
                inMemoryTokenCipherText = cipherText
            } else {
                // Clear everything stored earlier. We don't want half a token floating around.
                LOGGER.error("KeyStore not available. In memory store is not safe. Cannot save tokens")
                // Clears any earlier in-memory copy so a stale token is not returned by
                // loadOIDCToken.
                clearInMemoryToken()
            }
        } catch (e: Exception) {
            // Only the crypto and encoding failures are handled. Anything else is rethrown.
            if (e is SecurityException || e is GeneralSecurityException || e is UnsupportedEncodingException) {
                LOGGER.error("Unable to save tokens: " + e.message)
                handleKeyStoreProblem()
            } else {
                // This shouldn't happen as it means that we are missing some exception handling in logic above.
                throw e
            }
        }
    }

    /**
     * Load token(s) from SharedPreferences. If decrypting fails, the stored token is deleted.
     *
     * @return the loaded token. If no token was found or if token is unreadable, returns the in-memory token.
     */
    @Synchronized
    fun loadOIDCToken(): Token? {
        val cipherText = prefs.getString(OIDC_TOKEN, null)
        val encryptedCipherKey = prefs.getString(CIPHER_KEY, null)

        // With nothing persisted, the in-memory copy (possibly null) is the only source.
        if (cipherText.isNullOrEmpty() ||
            encryptedCipherKey.isNullOrEmpty()
        ) {
            return inMemoryToken
        }

        if (!isKeyStoreAvailable) {
            LOGGER.warn("Keystore is not available")
            return inMemoryToken
        }

        return try {
            val cipherKey = AesCbcWithIntegrity.keys(encryption.decryptString(encryptedCipherKey, keyStoreAlias))
            val tokenMetaData = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(cipherText), cipherKey)
            Gson().fromJson(tokenMetaData, Token::class.java)
        } catch (e: SecurityException) {
            LOGGER.error("SecurityException: " + e.message)
            // Passing false keeps the in-memory copy, so the fallback on the next line can still
            // return a token.
            handleKeyStoreProblem(false)
            inMemoryToken
        } catch (e: Exception) {
            if (e is UnsupportedEncodingException || e is GeneralSecurityException || e is IllegalArgumentException) {
                LOGGER.error("Could not decrypt token: " + e.message)
                handleKeyStoreProblem(false)
                inMemoryToken
            } else {
                // This shouldn't happen as it means that we are missing some exception handling in logic above.
                throw e
            }
        }

    }

    /**
     * Saves the logged in subject to shared preferences.
     *
     * @param subject the subject
     */
    @Synchronized
    fun storeSubject(subject: String?) {
        val editor = prefs.edit()
        editor.putString(LOGGED_IN_SUBJECT, subject)
        editor.apply()
    }

    @Synchronized
    fun loadSubject(): String? {
        val subject = prefs.getString(LOGGED_IN_SUBJECT, null)
        // The legacy prefix entry wins over the stored subject. The subject is used only when the
        // prefix is absent.
        return prefs.getString(ACCESS_TOKEN_PREFIX, subject)
    }

    @Synchronized
    fun clearLegacySettings() {
        val editor = prefs.edit()
        // After this, loadSubject returns only LOGGED_IN_SUBJECT.
        editor.remove(ACCESS_TOKEN_PREFIX)
        editor.apply()
    }

    @Synchronized
    private fun deleteOAuthToken() {
        val editor = prefs.edit()
        editor.remove(DEFAULT_USER + TOKEN_METADATA)
        editor.remove(DEFAULT_USER + ACCESS_TOKEN)
        editor.remove(DEFAULT_USER + REFRESH_TOKEN)
        editor.apply()
    }

    @Synchronized fun deleteOIDCToken(cleanMemoryToken: Boolean = true) {
        if (cleanMemoryToken) {
            clearInMemoryToken()
        }
        prefs.edit().remove(OIDC_TOKEN).remove(CIPHER_KEY).apply()
    }

    /**
     * Deletes the discovery data
     */
    @Synchronized
    fun deleteDiscoveryData() {
        val editor = prefs.edit()
        editor.remove(DISCOVERY)
        editor.remove(DISCOVERY_CIPHER_KEY)
        editor.apply()
    }

    /**
     * Does all aspects of handling keystore problems: re-initialise the keystore, delete the stored
     * OIDC token and, if requested, the in-memory token.
     *
     * @param cleanMemoryToken - if true then OIDC token in memory will be also removed.
     */
    fun handleKeyStoreProblem(cleanMemoryToken: Boolean = true) {
        // The keystore is re-initialised first. The stored key was wrapped under the old keystore
        // state and can no longer be unwrapped, so it is deleted.
        initKeystore()
        deleteOIDCToken(cleanMemoryToken)
    }

    private fun clearInMemoryToken() {
        inMemoryTokenCipherText = null
        inMemoryTokenCipherKey = null
    }

    /**
     * Stores the discovery data
     * @param discoveryData - the discovery data to store
     */
    @Synchronized
    fun storeDiscovery(discoveryData: DiscoveryDataPersistence) {
        val jsonDiscovery = Gson().toJson(discoveryData)
        val cipherKey = AesCbcWithIntegrity.generateKey()
        val cipherText = AesCbcWithIntegrity.encrypt(jsonDiscovery, cipherKey)
        // Without a keystore the discovery data is not stored at all, and there is no in-memory
        // fallback.
        if (isKeyStoreAvailable) {
            val editor = prefs.edit()
            editor.putString(DISCOVERY, cipherText.toString())
            editor.putString(DISCOVERY_CIPHER_KEY, encryption.encryptString(cipherKey.toString(), keyStoreAlias))
            editor.apply()
        }
    }

    @Synchronized
    fun loadDiscovery(): DiscoveryDataPersistence? {
        try {
            val cipherText = prefs.getString(DISCOVERY, null)
            val encryptedCipherKey = prefs.getString(DISCOVERY_CIPHER_KEY, null)
            if (!isKeyStoreAvailable) {
                LOGGER.warn("Keystore is not available")
                return null
            }

            val cipherKey = AesCbcWithIntegrity.keys(encryption.decryptString(encryptedCipherKey, keyStoreAlias))
            val discoveryData = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(cipherText), cipherKey)
            return Gson().fromJson(discoveryData, DiscoveryDataPersistence::class.java)
        } catch (e: SecurityException) {
            // A keystore failure here wipes the discovery data, the stored OIDC token and the
            // in-memory token.
            deleteDiscoveryData()
            handleKeyStoreProblem()
            return null
        } catch (e: Exception) {
            // Other failures, including absent entries, just yield null and leave stored data
            // untouched.
            LOGGER.debug("No discovery data in keystore")
            return null
        }
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(TokenStore::class.java)
    }

}
