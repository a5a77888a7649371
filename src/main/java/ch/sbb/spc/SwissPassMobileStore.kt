/*
 * Persists SwissPass state in the inherited prefs, with every key prefixed by DEFAULT_USER. The
 * two acceptance flags are stored as plain booleans. The virtual card and carrier ids are
 * encrypted through encryption with keyStoreAlias. The security element is encrypted with a fresh
 * AesCbcWithIntegrity key, and that key is itself encrypted through the keystore; a plain metadata
 * copy is kept beside it. Photo data is split off into a private file and rejoined on load. A
 * SecurityException from the keystore leads to handleKeyStoreProblem, which reinitialises the
 * keystore and wipes all stored SwissPass data.
 */
package ch.sbb.spc

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Stores SwissPass data, with the sensitive parts encrypted using [AesCbcWithIntegrity] and the key store.
 */
class SwissPassMobileStore @Throws(IllegalArgumentException::class) internal constructor(context: Context, keyStoreAlias: String) : Store(
    context, keyStoreAlias + STORE_POSTFIX
) {

    /**
     * A flag that was never written reads as false, so a fresh install counts as not accepted.
     */
    @Synchronized
    fun isAGBAccepted(): Boolean {
        return prefs.getBoolean(DEFAULT_USER + AGB_ACCEPTED, false)
    }

    @Synchronized
    fun setAGBAccepted(accepted: Boolean) {
        prefs.edit().putBoolean(DEFAULT_USER + AGB_ACCEPTED, accepted).apply()
    }

    @Synchronized
    fun isInfoDialogAccepted(): Boolean {
        return prefs.getBoolean(DEFAULT_USER + INFO_DIALOG_ACCEPTED, false)
    }

    @Synchronized
    fun setInfoDialogAccepted(accepted: Boolean) {
        prefs.edit().putBoolean(DEFAULT_USER + INFO_DIALOG_ACCEPTED, accepted).apply()
    }

    @Synchronized
    fun storeVirtualCardId(virtualCardId: SwissPassMobileVirtualCardId?) {
        LOGGER.info("Store virtualCardId")
        // Null input is only logged; any previously stored id is left in place.
        if (virtualCardId == null) {
            LOGGER.error("Unable to save virtualCardId: invalid input.")
            return
        }
        try {
            if (isKeyStoreAvailable) {
                val encryptedVirtualCardId: String = encryption.encryptString(virtualCardId.id, keyStoreAlias)
                prefs.edit().putString(DEFAULT_USER + VIRTUALCARD_ID, encryptedVirtualCardId).apply()
            } else {
                // Without a keystore nothing is written, so an older encrypted id stays stored.
                LOGGER.error("KeyStore not available, cannot store virtualcard")
            }
        } catch (e: SecurityException) {
            LOGGER.error(
                "Saving of virtualCardId failed: message: " + e.message + ", cause: " + e.cause, e
            )
            // A keystore failure on this one id wipes all SwissPass data, including the security
            // element and the image.
            handleKeyStoreProblem()
        }
    }

    /**
     * Never returns null. Missing data, an unavailable keystore and a failed decryption all yield
     * an empty SwissPassMobileVirtualCardId().
     */
    @Synchronized
    fun loadVirtualCardId(): SwissPassMobileVirtualCardId {
        try {
            val encryptedVCId = prefs.getString(DEFAULT_USER + VIRTUALCARD_ID, null)
            if (!encryptedVCId.isNullOrEmpty() && isKeyStoreAvailable) {
                return SwissPassMobileVirtualCardId(
                    encryption.decryptString(
                        encryptedVCId, keyStoreAlias
                    )
                )
            }
            LOGGER.error("KeyStore not available, cannot load virtualcard")
        } catch (e: SecurityException) {
            LOGGER.error(
                "Could not decrypt virtualCardId: message: " + e.message + ", cause: " + e.cause, e
            )
            handleKeyStoreProblem()
        }
        return SwissPassMobileVirtualCardId()
    }

    /**
     * Stores the carrier ID encrypted.
     */
    @Synchronized
    fun storeCarrierId(carrierId: CarrierId?) {
        LOGGER.info("Store carrierId")
        if (carrierId == null) {
            LOGGER.error("Unable to save carrierId: invalid input.")
            return
        }
        try {
            if (isKeyStoreAvailable) {
                val encryptedCarrierId: String = encryption.encryptString(carrierId.id, keyStoreAlias)
                prefs.edit().putString(DEFAULT_USER + CARRIER_ID, encryptedCarrierId).apply()
            } else {
                LOGGER.error("KeyStore not available, cannot save carrierid")
            }
        } catch (e: SecurityException) {
            LOGGER.error(
                "Saving of carrierId failed: message: " + e.message + ", cause: " + e.cause, e
            )
            handleKeyStoreProblem()
        }
    }

    /**
     * Load [CarrierId] from local storage.
     */
    @Synchronized
    fun loadCarrierId(): CarrierId? {
        val encryptedCarrierId = prefs.getString(DEFAULT_USER + CARRIER_ID, null)
        // Unlike loadVirtualCardId, a missing or empty value returns null, while keystore problems
        // return an empty CarrierId(). Callers can therefore tell "never stored" apart from
        // "unreadable".
        if (encryptedCarrierId.isNullOrEmpty()) return null
        try {
            return if (isKeyStoreAvailable) {
                CarrierId(encryption.decryptString(encryptedCarrierId, keyStoreAlias))
            } else {
                LOGGER.error("KeyStore not available, cannot load carrierid")
                CarrierId()
            }
        } catch (e: SecurityException) {
            LOGGER.error("Could not decrypt carrierId: message: " + e.message + ", cause: " + e.cause, e)
            handleKeyStoreProblem()
        }
        return CarrierId()
    }

    @Synchronized
    private fun storeImage(photoData: String?) {
        // Null or empty data leaves any existing file untouched. Otherwise MODE_PRIVATE replaces
        // the file's contents, and an IOException is only logged.
        if (!photoData.isNullOrEmpty()) {
            try {
                val oSW = OutputStreamWriter(context.openFileOutput(IMAGE_FILE, Context.MODE_PRIVATE))
                oSW.use { it.write(photoData) }
            } catch (e: IOException) {
                LOGGER.error("Could not save image: message: " + e.message + ", cause: " + e.cause, e)
            }
        }
    }

    @Synchronized
    private fun loadImage(): String? {
        try {
            if (File(context.filesDir, IMAGE_FILE).exists()) {
                // Reads in 1024-char chunks until read returns -1 at end of stream; a 2500-char
                // file takes reads of 1024, 1024 and 452.
                val buff = CharArray(1024)
                val sb = StringBuilder()
                InputStreamReader(context.openFileInput(IMAGE_FILE)).use { isR ->
                    var read = isR.read(buff)
                    while (read > 0) {
                        sb.append(buff, 0, read)
                        read = isR.read(buff)
                    }
                }
                // A missing file returns null rather than an empty string, so callers see no photo
                // data.
                return sb.toString()
            }
        } catch (e: IOException) {
            LOGGER.error("Could not open image: message: " + e.message + ", cause: " + e.cause, e)
        }
        return null
    }

    /**
     * Removes only the two ids. The security element, its key, its metadata and the image file
     * remain, unlike in deleteSwissPassMobile.
     */
    @Synchronized
    fun inactivateSwissPassMobile() {
        LOGGER.info("Inactivate SwissPass data")
        prefs.edit().let {
            it.remove(DEFAULT_USER + VIRTUALCARD_ID)
            it.remove(DEFAULT_USER + CARRIER_ID)
            it.apply()
        }
    }

    @Synchronized
    private fun deleteImage() {
        val imageFile = File(context.filesDir, IMAGE_FILE)
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    @Synchronized
    fun deleteSwissPassMobile() {
        LOGGER.info("Deleting SwissPass data")
        // Removes the image file and every prefs key this class writes except the two acceptance
        // flags, which survive a delete.
        deleteImage()
        prefs.edit().let {
            it.remove(DEFAULT_USER + VIRTUALCARD_ID)
            it.remove(DEFAULT_USER + CARRIER_ID)
            it.remove(DEFAULT_USER + SECURITY_ELEMENT_KEY)
            it.remove(DEFAULT_USER + SECURITY_ELEMENT)
            it.remove(DEFAULT_USER + SECURITY_ELEMENT_METADATA)
            it.apply()
        }
    }

    /**
     * Store [ch.sbb.spc.SwissPassMobileSecurityElement] in store.
     * Main part of it is stored encrypted using [AesCbcWithIntegrity].
     *
     *
     * @param securityElement save in store
     */
    @Synchronized
    @Throws(UnsupportedEncodingException::class, GeneralSecurityException::class)
    fun storeSecurityElement(securityElement: SwissPassMobileSecurityElement) {
        LOGGER.info("Saving securityElement")

        if (securityElement.photo != null) {
            // The photo bytes go to the file, and the caller's element is mutated to keep only the
            // photo id. This keeps both the encrypted JSON and the metadata free of image data.
            storeImage(securityElement.photo!!.photoData)
            securityElement.photo = securityElement.photo!!.copy(photoData = null)
        } else {
            // When no photo is passed, the previous photo id is carried over from the metadata.
            // For example, if stored metadata has photoId "p1" and the new element has no photo,
            // it is saved with SwissPassMobileImage("p1"). loadSecurityElement then still joins it
            // with the image file.
            val oldElement = loadSecurityElementMetadata()

            if (oldElement?.photo != null) {
                securityElement.photo = SwissPassMobileImage(oldElement.photo?.photoId)
            }
        }

        try {
            if (isKeyStoreAvailable) {
                val plain: String = gson.toJson(securityElement)
                // A new random key is generated on every save. Its string form is encrypted
                // through the keystore and stored next to the ciphertext, and loading needs both.
                val aes = AesCbcWithIntegrity.generateKey()
                val cipherTextIvMac = AesCbcWithIntegrity.encrypt(plain, aes)

                // The encrypted blob and key are written only when a customer is present.
                // Otherwise the previous blob and key stay stored, while the metadata below is
                // still overwritten.
                if (securityElement.customer != null) {
                    prefs.edit().let {
                        it.putString(
                            DEFAULT_USER + SECURITY_ELEMENT, cipherTextIvMac.toString()
                        )
                        it.putString(
                            DEFAULT_USER + SECURITY_ELEMENT_KEY,
                            encryption.encryptString(aes.toString(), keyStoreAlias)
                        )
                        it.apply()
                    }
                }

                // The metadata copy is plain JSON, so loadSecurityElementMetadata can read it
                // without the keystore.
                val securityElementCopy = securityElement.copyOnlyMetadata()
                prefs.edit().putString(
                    DEFAULT_USER + SECURITY_ELEMENT_METADATA, gson.toJson(securityElementCopy)
                ).apply()
            } else {
                LOGGER.error("KeyStore is not available, cannot save securityelement")
            }
        } catch (e: Exception) {
            // Only these three exception types are logged and trigger a full wipe; any other
            // exception propagates to the caller.
            if (e is SecurityException || e is GeneralSecurityException || e is UnsupportedEncodingException) {
                LOGGER.error(
                    "Saving of securityElement failed: message: " + e.message + ", cause: " + e.cause, e
                )
                handleKeyStoreProblem()
            } else {
                throw e
            }
        }
    }

    /**
     * Load [ch.sbb.spc.SwissPassMobileSecurityElement] from storage.
     *
     *
     * @return [ch.sbb.spc.SwissPassMobileSecurityElement]
     */
    @Synchronized
    fun loadSecurityElement(): SwissPassMobileSecurityElement? {
        val encryptedSE = prefs.getString(DEFAULT_USER + SECURITY_ELEMENT, null)
        val secret = prefs.getString(DEFAULT_USER + SECURITY_ELEMENT_KEY, null)

        // Both the ciphertext and its encrypted key must be present; if either is missing, the
        // method returns null without touching the keystore.
        if (encryptedSE.isNullOrEmpty() || secret.isNullOrEmpty()) {
            LOGGER.info("Load securityElement empty input")
            return null
        }
        try {
            if (isKeyStoreAvailable) {

                try {
                    // The stored key string is decrypted through the keystore first and then
                    // parsed into AesCbcWithIntegrity keys, which decrypt the blob.
                    val keys =
                        AesCbcWithIntegrity.keys(encryption.decryptString(secret, keyStoreAlias))
                    val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(encryptedSE)

                    val plainText =
                        AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys)
                    val securityElement = gson.fromJson(plainText, SwissPassMobileSecurityElement::class.java)
                    // The photo data is re-read from the file and merged with the photo id from
                    // the decrypted JSON. If no file exists, the element still carries its id with
                    // null data.
                    val photo = loadImage()
                    val oldPhoto = securityElement.photo
                    securityElement.photo = SwissPassMobileImage(oldPhoto?.photoId, photo)
                    return securityElement
                } catch (e: Exception) {
                    // Encoding, crypto and argument failures here are only logged and give null
                    // without wiping data. A SecurityException is rethrown to the outer catch,
                    // which does wipe.
                    if (e is UnsupportedEncodingException || e is GeneralSecurityException || e is IllegalArgumentException) {
                        LOGGER.error(
                            "Could not decrypt token: message: " + e.message + ", cause: " + e.cause, e
                        )
                    } else {
                        throw e
                    }
                }
            } else {
                LOGGER.error("KeyStore not available, load securityElement failed")
            }
        } catch (e: SecurityException) {
            LOGGER.error(
                "Could not load securityElement: message: " + e.message + ", cause: " + e.cause, e
            )
            handleKeyStoreProblem()
        }
        return null
    }

    @Synchronized
    fun loadSecurityElementMetadata(): SwissPassMobileSecurityElement? {
        // Returns null when no metadata was ever saved; no decryption is involved.
        val securityElementJson = prefs.getString(DEFAULT_USER + SECURITY_ELEMENT_METADATA, null)
        return securityElementJson?.let {
            gson.fromJson(
                it, SwissPassMobileSecurityElement::class.java
            )
        }
    }

    /**
     * Not synchronized itself, but it is called from synchronized methods, and
     * deleteSwissPassMobile takes the lock on its own. initKeystore runs before the data is
     * removed.
     */
    fun handleKeyStoreProblem() {
        initKeystore()
        deleteSwissPassMobile()
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(SwissPassMobileStore::class.java)
        private const val VIRTUALCARD_ID = "virtualcard_id"
        private const val CARRIER_ID = "carrier_id"
        /**
         * A single fixed file name in the app's files dir, so each save overwrites the previous
         * image.
         */
        private const val IMAGE_FILE = "image_file.jpg"
        private const val SECURITY_ELEMENT_METADATA = "security_element_metadata"
        private const val SECURITY_ELEMENT = "security_element"
        private const val SECURITY_ELEMENT_KEY = "security_element_key"
        private const val AGB_ACCEPTED = "agb_accepted"
        private const val INFO_DIALOG_ACCEPTED = "info_dialog_accepted"
        /**
         * Appended to the caller's alias before it is passed to the Store constructor.
         */
        private const val STORE_POSTFIX = "swisspassmobile"
    }
}
