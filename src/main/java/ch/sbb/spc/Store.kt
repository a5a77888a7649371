/*
 * Abstract base for stores that keep data in the shared sid_prefs preferences file and set up an
 * Encryption for the given key store alias. Construction rejects a null context or an empty alias,
 * opens the preferences and then calls initKeystore. Subclasses read the outcome through
 * isKeyStoreAvailable before using encryption.
 */
package ch.sbb.spc

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class Store(context: Context?, keyStoreAlias: String) {
    protected val context: Context
    protected var keyStoreAlias: String
    protected val prefs: SharedPreferences
    @get:Synchronized
    var isKeyStoreAvailable = false
        private set
    /**
     * Stays unset when initKeystore failed, so reading it then throws; check isKeyStoreAvailable
     * first.
     */
    protected lateinit var encryption: Encryption
    protected val DEFAULT_USER = "default_user"
    fun initKeystore() {
        try {
            encryption = Encryption(keyStoreAlias, context)
            isKeyStoreAvailable = true
        } catch (e: SecurityException) {
            isKeyStoreAvailable = false
            LOGGER.error("Set Keystore unavailablemessage: " + e.message + ", cause: " + e.cause)
        }
    }

    companion object {
        const val PREFS_STORAGE = "sid_prefs"
        private val LOGGER: Logger = LoggerFactory.getLogger(Store::class.java)

        @JvmStatic
        protected val gson: Gson = Gson()
    }

    init {
        if (context == null || keyStoreAlias.isEmpty()) {
            LOGGER.error("Store IllegalArgumentException")
            throw IllegalArgumentException("Parameters invalid for initializing Store")
        }
        this.context = context
        this.keyStoreAlias = keyStoreAlias
        prefs = context.getSharedPreferences(PREFS_STORAGE, Context.MODE_PRIVATE)
        initKeystore()
    }
}
