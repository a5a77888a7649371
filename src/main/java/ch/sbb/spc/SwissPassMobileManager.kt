/*
 * Manages a SwissPass Mobile registration on the device. It keeps the carrier id, virtual card id,
 * security element and consent flags in a SwissPassMobileStore, talks to the backend through
 * OkHttp, and draws the stored data as QR and Code 128 bitmaps. The single process-wide instance
 * must go through init before any member that reads the store or the HTTP client. Activation
 * checks the keystore, the URL and consent, stores a fresh carrier id, POSTs it, saves the
 * returned virtual card id and then fetches a security element. updateSecurityElement skips the
 * network while the stored element is less than a day old, and deactivates locally on 403, 404,
 * 409 or 429. Each QR payload is a versioned byte record with the current time, signed with
 * HMAC-SHA1 keyed by the carrier id.
 */
package ch.sbb.spc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ch.sbb.spc.extensions.ContinuationCallback
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder
import com.google.zxing.qrcode.encoder.QRCode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The constructor is private, so callers get the eagerly created companion instance through
 * getInstance, and all callers share the store, client id and HTTP client set by init.
 */
class SwissPassMobileManager private constructor() {

    /**
     * Called with true after a security element is saved, and with false after deactivateClient
     * clears the store; the local-only branch of deactivate does not call it.
     */
    var updateListener: ((Boolean) -> Unit)? = null

    fun init(context: Context?, clientId: String) {
        // Default client with 60 second read and write timeouts, used when the caller supplies no
        // OkHttpClient of its own.
        val httpClientBuilder = OkHttpClient.Builder().apply {
            readTimeout(60, TimeUnit.SECONDS)
            writeTimeout(60, TimeUnit.SECONDS)
        }

        init(context, clientId, httpClientBuilder.build())
    }

    /**
     * context must be non-null, because the store is built with context!!; re-calling init
     * replaces the store, client and client id for every later call.
     */
    fun init(context: Context?, clientId: String, httpClient: OkHttpClient) {
        this.context = context
        this.store = SwissPassMobileStore(context!!, clientId)
        this.httpClient = httpClient
        this.clientId = clientId
        // postValue delivers asynchronously on the main thread, so observers see true after init
        // returns, not during it.
        this._isInitialized.postValue(true)
    }

    private val _isInitialized = MutableLiveData(false)
    val isInitialized: LiveData<Boolean> = _isInitialized

    fun isSwissPassMobileAvailable(
        securityElement: SwissPassMobileSecurityElement?,
        virtualCardId: SwissPassMobileVirtualCardId?
    ): Boolean {
        // Only checks that a non-empty card id and some security element exist; expiry is not
        // considered here (see isSecurityElementExpired).
        return virtualCardExists(virtualCardId) && securityElement != null
    }

    fun isSwissPassMobileAvailable(): Boolean {
        // Reads both values fresh from the store on every call, so it reflects the latest save or
        // deactivation.
        return isSwissPassMobileAvailable(securityElement, virtualCardId)
    }

    /**
     * Every timing check in this class reads the clock through this property.
     */
    private val currentTimeMillis: Long
        get() = System.currentTimeMillis()

    fun isKeyStoreAvailable(): Boolean {
        // Uses a safe call, so before init it returns false instead of throwing like the other
        // store accessors.
        return store?.isKeyStoreAvailable ?: false
    }

    private val swissPassMobileCarrierId: CarrierId?
        get() = store!!.loadCarrierId()

    private fun setVirtualCardId(virtualCardId: SwissPassMobileVirtualCardId) {
        store!!.storeVirtualCardId(virtualCardId)
    }

    val virtualCardId: SwissPassMobileVirtualCardId?
        get() = store!!.loadVirtualCardId()

    /**
     * A random UUID string; activate persists it, while checkSwissPassMobileAccountStatus uses one
     * only for a single request when none is passed.
     */
    private fun createNewSwissPassMobileCarrierId(): CarrierId = CarrierId(UUID.randomUUID().toString())

    private fun storeSwissPassMobileCarrierId(carrierId: CarrierId) {
        store!!.storeCarrierId(carrierId)
    }

    fun getQRCode(
        securityElement: SwissPassMobileSecurityElement?,
        virtualCardId: SwissPassMobileVirtualCardId?
    ): Bitmap? {
        // An empty string comes back when any input is missing or encoding fails; the timestamp is
        // taken now, so every call gives a different payload.
        val qrCodeString: String = getQRCodeString(
            virtualCardId,
            swissPassMobileCarrierId,
            securityElement,
            currentTimeMillis
        )
        return if (qrCodeString.isNotEmpty()) {
            try {
                // Error correction level M, rendered into a 200 by 200 area and then trimmed to
                // the drawn modules.
                val code: QRCode = Encoder.encode(qrCodeString, ErrorCorrectionLevel.M)
                createBitMap(code, BITMAP_SIZE, BITMAP_SIZE)
            } catch (e: WriterException) {
                LOGGER.error("Failed to create Bitmap message: ${e.message}, cause: ${e.cause}", e)
                null
            }
        } else null
    }

    fun getSNumberQRCode(securityElement: SwissPassMobileSecurityElement): Bitmap? {
        // The prefix constant is 16 characters long, so the length > 16 test below passes only
        // when the card's sNumber is non-empty.
        val qrCodeString: String = URL_PREFIX_S_NUMBER + getSNumberString(securityElement)
        return if (qrCodeString.length > 16) {
            try {
                val code: QRCode = Encoder.encode(qrCodeString, ErrorCorrectionLevel.M)
                createBitMap(code, BITMAP_SIZE, BITMAP_SIZE)
            } catch (e: WriterException) {
                LOGGER.error("Failed to create Bitmap message: ${e.message}, cause: ${e.cause}", e)
                null
            }
        } else null
    }

    fun getBarcode(securityElement: SwissPassMobileSecurityElement): Bitmap? {
        val sNumberString: String = getSNumberString(securityElement)
        return if (sNumberString.isNotEmpty()) {
            try {
                val hints: MutableMap<EncodeHintType, Any?> = HashMap(1)
                // ISO-8859-1 is passed as the character set hint for the Code 128 encoder.
                hints[EncodeHintType.CHARACTER_SET] = QRCODE_TEXT_FORMAT
                // Asks for a 128 by 50 matrix; the bitmap then samples exactly that many columns
                // and rows from the top-left corner.
                val matrix: BitMatrix =
                    Code128Writer().encode(sNumberString, BarcodeFormat.CODE_128, 128, 50, hints)
                createBitMap(matrix, 128, 50)
            } catch (e: WriterException) {
                LOGGER.error("Failed to create Bitmap message: ${e.message}, cause: ${e.cause}", e)
                null
            }
        } else null
    }

    private fun createBitMap(matrix: BitMatrix, width: Int, height: Int): Bitmap =
        cutAndConvertToBitmap(matrix, width, height)

    private fun createBitMap(qrCode: QRCode, width: Int, height: Int): Bitmap =
        cutAndConvertToBitmap(renderAndScaleToBitMatrix(qrCode, width, height))

    private fun createBitMap(bitMatrix: BitMatrix): Bitmap = cutAndConvertToBitmap(bitMatrix)

    /**
     * Copies the top-left width by height region of the matrix into a black and white ARGB bitmap;
     * the matrix must be at least that large or indexing fails.
     */
    private fun cutAndConvertToBitmap(matrix: BitMatrix, width: Int, height: Int): Bitmap {
        // Row-major pixel buffer: pixel (x, y) sits at y * width + x, which matches the stride
        // passed to setPixels.
        val pixels: IntArray = IntArray(width * height)
        for (y in 0 until height) {
            val offset: Int = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Trims to the enclosing rectangle's width and height but always reads from column and row 0;
     * this matches output from renderAndScaleToBitMatrix, which starts drawing modules at (0, 0).
     */
    private fun cutAndConvertToBitmap(matrix: BitMatrix): Bitmap {
        val rectangle: IntArray = matrix.enclosingRectangle
        // enclosingRectangle returns [left, top, width, height], hence indices 2 and 3.
        val width: Int = rectangle[BITMAP_MATRIX_INDEX_WIDTH]
        val height: Int = rectangle[BITMAP_MATRIX_INDEX_HEIGHT]
        val pixels: IntArray = IntArray(width * height)
        for (y in 0 until height) {
            val offset: Int = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Builds the Base64 encoded SwissPass Mobile token: version byte, virtual card id, timestamp and
     * decoded security element token, followed by their HMAC keyed with the carrier id.
     *
     * @param virtualCardId   the virtual card id
     * @param carrierId       the carrier id
     * @param securityElement the security element
     * @param timestamp       timestamp in milliseconds
     * @return Base64 encoded token, or an empty string if an input is missing
     */
    private fun getQRCodeString(
        virtualCardId: SwissPassMobileVirtualCardId?,
        carrierId: CarrierId?,
        securityElement: SwissPassMobileSecurityElement?,
        timestamp: Long
    ): String {
        // Every input must be present and non-empty; the carrier id check also ensures a non-empty
        // HMAC key, which SecretKeySpec would reject.
        if (securityElement == null || securityElement.token.isNullOrEmpty() || virtualCardId == null || virtualCardId.id.isNullOrEmpty() ||
            carrierId == null || carrierId.id.isNullOrEmpty()
        ) {
            return ""
        }
        try {
            // Layout is 1 version byte, the UTF-8 card id, 8 timestamp bytes, the decoded token,
            // then a 20-byte HMAC-SHA1. For example, a 36-character id and a token decoding to 100
            // bytes give 1+36+8+100 = 145 signed bytes, 165 in all.
            val virtualCardIdBytes = virtualCardId.id.toByteArray(Charsets.UTF_8)
            // The stored token is Base64 text; its raw bytes are what get signed and embedded.
            val securityElementBytes: ByteArray = Base64.decode(
                securityElement.token.toByteArray(Charsets.UTF_8),
                Base64.DEFAULT
            )
            val signedData: ByteArray = concatenateBytes(
                byteArrayOf(0x01),
                virtualCardIdBytes,
                longToBytes(timestamp),
                securityElementBytes
            )

            // The HMAC covers the version byte, id, timestamp and token exactly as concatenated,
            // so changing their order or encoding changes the signature.
            val hmac: ByteArray? = calculateRFC2104HMAC(signedData, carrierId.id.toByteArray(Charsets.UTF_8))

            val tokenPayload: ByteArray = concatenateBytes(signedData, hmac!!)
            // NO_WRAP keeps the Base64 output on one line with no newline characters inside the QR
            // text.
            return Base64.encodeToString(tokenPayload, Base64.NO_WRAP)
        } catch (e: IOException) {
            // IOException is declared by ByteArrayOutputStream.write(ByteArray) inside
            // concatenateBytes, which is why it is the exception caught here.
            LOGGER.error("getQRCodeString failed message: ${e.message}, cause: ${e.cause}", e)
            return ""
        }
    }

    fun getSNumberString(securityElement: SwissPassMobileSecurityElement): String =
        securityElement.card?.sNumber ?: ""

    /**
     * Returns the 20-byte HMAC-SHA1 of data under key, or null when the algorithm is unavailable
     * or the key is rejected.
     */
    private fun calculateRFC2104HMAC(data: ByteArray, key: ByteArray): ByteArray? {
        return try {
            val signingKey: SecretKeySpec = SecretKeySpec(key, HMAC_SHA1_ALGORITHM)
            val mac: Mac = Mac.getInstance(HMAC_SHA1_ALGORITHM)

            //Calculates Hash
            mac.init(signingKey)
            mac.doFinal(data)
        } catch (e: NoSuchAlgorithmException) {
            LOGGER.error("calculateRFC2104HMAC failed message: ${e.message}, cause: ${e.cause}", e)
            null
        } catch (e: InvalidKeyException) {
            LOGGER.error("calculateRFC2104HMAC failed message: ${e.message}, cause: ${e.cause}", e)
            null
        }
    }

    @Throws(UnsupportedEncodingException::class, GeneralSecurityException::class)
    fun saveSecurityElement(securityElement: SwissPassMobileSecurityElement) {
        // Persists the element first, then notifies the listener with true; an exception from the
        // store skips the notification.
        store!!.storeSecurityElement(securityElement)
        updateListener?.invoke(true)
    }

    val securityElement: SwissPassMobileSecurityElement?
        get() = store!!.loadSecurityElement()

    private fun isValidUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            LOGGER.error("SwissPassMobile isValidUrl false")
            return false
        }

        // A URL counts as valid when OkHttp can parse it as an http or https URL; null or empty
        // strings are rejected before parsing.
        val httpUrl = url.toHttpUrlOrNull()
        return httpUrl != null
    }

    /**
     * Backed by the store; deactivate resets it to false together with isInfoDialogAccepted.
     */
    var isAGBAccepted: Boolean
        get() = store!!.isAGBAccepted()
        set(accepted) {
            store!!.setAGBAccepted(accepted)
        }

    var isInfoDialogAccepted: Boolean
        get() = store!!.isInfoDialogAccepted()
        set(accepted) {
            store!!.setInfoDialogAccepted(accepted)
        }

    suspend fun showAGBIfNeeded(url: String): Boolean {
        // Only shows the terms screen when they are not yet accepted; comparing the awaited result
        // with true turns a null or false result into false.
        val value = if (!isAGBAccepted) ActivityResultObserver.instance
            .showAgb(url).await() == true
        else true

        // The result is written back either way, so a declined dialog stores false and an
        // already-accepted state re-stores true.
        isAGBAccepted = value

        return isAGBAccepted
    }

    suspend fun activate(settings: SwissPassMobileSettings, accessToken: String): SimpleResponse {
        LOGGER.info("activate SwissPassMobile")
        var httpBuilder: Request.Builder
        // Checks run in order: keystore (50005), already active (returns 0 with no request), base
        // URL (20007), terms acceptance (50000).
        if (!isKeyStoreAvailable()) {
            LOGGER.warn("SwissPassMobile cannot be activated because Keystore is not available")
            return SimpleResponse(
                50005,
                "SwissPassMobile cannot be activated because Keystore is not available"
            )
        }
        if (!isSwissPassMobileAvailable()) {
            if (!isValidUrl(settings.swissPassMobileBaseUrl)) {
                return SimpleResponse(
                    20007,
                    "Invalid url"
                )
            }
            if (!isAGBAccepted) {
                return SimpleResponse(
                    50000,
                    "AGB was not accepted"
                )
            }
            // The new carrier id is stored before the request, so it replaces any earlier id even
            // when activation later fails.
            val carrierId: CarrierId = createNewSwissPassMobileCarrierId()
            storeSwissPassMobileCarrierId(carrierId)
            val requestParameter: MutableMap<String, Any?> = HashMap()
            requestParameter[CARRIER_ID] = carrierId.id
            requestParameter[DEVICE_NAME] = DeviceTools.getDeviceName()
            requestParameter[APP_NAME] = DeviceTools.getApplicationName(context!!)
            // The JSON body carries carrierId, deviceName and appName; context!! requires init to
            // have run.
            val requestBody: RequestBody =
                JSONObject(requestParameter).toString().toRequestBody("application/json; Charset=UTF-8".toMediaTypeOrNull())
            httpBuilder = Request.Builder().url(settings.swissPassMobileBaseUrl)
            httpBuilder.addHeader(AUTHORIZATION, "$BEARER $accessToken")
            httpBuilder.addHeader("Content-Type", "text/json; Charset=UTF-8")
            httpBuilder.addHeader(AUTH_IDP, AUTH_IDP_VALUE)
            addClientIdIfAvailable(httpBuilder)
            // On success activateClient goes straight on to fetch the first security element.
            return activateClient(settings, accessToken, httpBuilder.post(requestBody).build())
        }
        return SimpleResponse(0)
    }

    suspend fun deactivate(settings: SwissPassMobileSettings?, accessToken: String, deleteAll: Boolean): Response {
        LOGGER.info("deactivate SwissPassMobile")
        // Reset the acceptance of the AGB and the info dialog
        isAGBAccepted = false
        isInfoDialogAccepted = false
        val httpBuilder: Request.Builder
        // The backend is contacted only when a card id and an access token exist; otherwise only
        // the local data is cleared.
        if (virtualCardExists(virtualCardId) && accessToken.isNotEmpty()) {
            if (!isValidUrl(settings?.swissPassMobileBaseUrl)) {
                LOGGER.error("base url not valid, cannot deactivate")
                return SimpleResponse(20007, "Invalid url")
            }
            httpBuilder = Request.Builder()
                .url(settings?.swissPassMobileBaseUrl + "/" + virtualCardId!!.id)
            httpBuilder.addHeader(AUTHORIZATION, "$BEARER $accessToken")
            httpBuilder.addHeader(AUTH_IDP, AUTH_IDP_VALUE)
            addClientIdIfAvailable(httpBuilder)
            val request: Request = httpBuilder.delete().build()
            return deactivateClient(deleteAll, request)
        }
        // deleteAll removes all stored SwissPass Mobile data, otherwise the store's inactivate
        // path is taken; both return 0.
        if(deleteAll) {
            store!!.deleteSwissPassMobile()
        } else {
            store!!.inactivateSwissPassMobile()
        }
        return SimpleResponse(0)
    }

    suspend fun updateSecurityElement(settings: SwissPassMobileSettings, accessToken: String): SimpleResponse {
        LOGGER.info("update security element")
        if(!isValidUrl(settings.swissPassMobileBaseUrl)) {
            return SimpleResponse(20007, "Invalid url")
        }
        val virtualCardId = this.virtualCardId

        // The error code 20007 is shared with the invalid URL case, and only the message tells the
        // two apart.
        if (virtualCardId == null || virtualCardId.id.isNullOrEmpty()) {
            return SimpleResponse(20007, "Device is not registered to SwissPass Mobile")
        }

        val securityElement = securityElement
        // An existing element less than a day old is kept and 0 is returned with no request made.
        if(securityElement != null && !isSecurityElementUpdateNeeded) {
            return SimpleResponse(0)
        }

        // If no security element exists, or the update schedule time is reached, update the security element.
        val photoId = securityElement?.photo?.photoId ?: "0"

        // GET <base URL>/<card id>/securityelement?photoId=<id>, where photoId is "0" when no
        // photo is stored yet.
        val httpBuilder: Request.Builder = Request.Builder()
            .url(
                settings.swissPassMobileBaseUrl + "/" + virtualCardId.id + "/securityelement?" + PHOTO_ID + "=" + photoId
            )
        httpBuilder.addHeader(AUTHORIZATION, "$BEARER $accessToken")
        httpBuilder.addHeader(AUTH_IDP, AUTH_IDP_VALUE)
        addClientIdIfAvailable(httpBuilder)
        val request: Request = httpBuilder.get().build()
        return getSecurityElement(settings, accessToken,request)
    }

    private suspend fun getSecurityElement(settings: SwissPassMobileSettings, accessToken: String, request: Request): SimpleResponse {
        try {
            val call = httpClient.newCall(request)
            // Bridges OkHttp's async enqueue into the coroutine; invokeOnCancellation hands the
            // callback to the continuation so coroutine cancellation reaches the call.
            val response = suspendCancellableCoroutine<okhttp3.Response> { continuation ->
                val callback = ContinuationCallback(call, continuation)
                call.enqueue(callback)
                continuation.invokeOnCancellation(callback)
            }
            val responseCode = response.code
            LOGGER.info("Got SecurityElement response code $responseCode")
            when (responseCode) {
                200 -> {
                    // The JSON body is parsed into a security element, and saveSecurityElement
                    // stores it and notifies the listener.
                    gson.fromJson(response.body!!.charStream(), SwissPassMobileSecurityElement::class.java).also { securityElement ->
                        saveSecurityElement(securityElement)
                    }
                    return SimpleResponse(0)
                }
                // For 404, 403, 429 and 409 the device is deactivated without deleting all data,
                // then mapped to 50002, 50001, 50003 and 50004, the same codes activateClient
                // uses.
                404 -> {
                    deactivate(settings, accessToken, false)
                    return SimpleResponse(
                        50002, "SecurityElement update failed $responseCode",
                        context!!.resources.getString(R.string.error_spm_register_404)
                    )
                }
                403 -> {
                    deactivate(settings, accessToken, false)
                    return SimpleResponse(
                        50001, "SecurityElement update failed $responseCode",
                        context!!.resources.getString(R.string.error_spm_register_403)
                    )
                }
                429 -> {
                    deactivate(settings, accessToken, false)
                    return SimpleResponse(
                        50003, "SecurityElement update failed $responseCode",
                        context!!.resources.getString(R.string.error_spm_register_429)
                    )
                }
                409 -> {
                    deactivate(settings, accessToken, false)
                    return SimpleResponse(
                        50004, "SecurityElement update failed $responseCode",
                        context!!.resources.getString(R.string.error_spm_register_409, responseCode.toString())
                    )
                }
                else -> return SimpleResponse(
                    ErrorHandler.getErrorCode(response),
                    "SecurityElement update $responseCode ${response.message}",
                    context!!.resources.getString(R.string.error_spm_update_invalid)
                )
            }
        } catch (ex: Exception) {
            LOGGER.error("Request SecurityElement failed: message: ${ex.message}, cause: ${ex.cause}",
                ex)
            return SimpleResponse(
                ErrorHandler.getErrorCode(ex),
                "SecurityElement update ${ex.message}",
                context!!.resources.getString(R.string.error_spm_update_invalid)
            )
        }
    }

    private suspend fun activateClient(settings: SwissPassMobileSettings, accessToken: String, request: Request): SimpleResponse {
        try {
            val call = httpClient.newCall(request)
            val response = suspendCancellableCoroutine<okhttp3.Response> { continuation ->
                val callback = ContinuationCallback(call, continuation)
                call.enqueue(callback)
                continuation.invokeOnCancellation(callback)
            }
            val responseCode = response.code
            LOGGER.info("Request activate mobile, response: {}", responseCode)
            when (responseCode) {
                // 200 does not return here; control falls through to updateSecurityElement after
                // the try block.
                200 -> {
                    gson.fromJson(response.body!!.charStream(), SwissPassMobileVirtualCardId::class.java).also { virtualCardId ->
                        setVirtualCardId(virtualCardId)
                    }
                }
                429 -> return SimpleResponse(
                    50003, "Activate $responseCode ${response.message}",
                    context!!.resources.getString(R.string.error_spm_register_429)
                )
                404 -> return SimpleResponse(
                    50002, "Activate $responseCode ${response.message}",
                    context!!.resources.getString(R.string.error_spm_register_404)
                )
                403 -> return SimpleResponse(
                    50001, "Activate $responseCode ${response.message}",
                    context!!.resources.getString(R.string.error_spm_register_403)
                )
                409 -> return SimpleResponse(
                    50004, "Activate $responseCode ${response.message}",
                    context!!.resources.getString(R.string.error_spm_register_409, response.code.toString())
                )
                else -> return SimpleResponse(
                    ErrorHandler.getErrorCode(response),
                    "Activate $responseCode ${response.message}",
                    context!!.resources.getString(R.string.error_spm_register_409, "")
                )
            }
        } catch (ex: Exception) {
            LOGGER.error("Request activate mobile failed: message: ${ex.message}, cause: ${ex.cause}", ex)
            return SimpleResponse(
                ErrorHandler.getErrorCode(ex),
                ex.message
            )
        }
        // The overall activation result is the result of the first security element fetch, so a
        // failed fetch can undo a fresh activation via its deactivate path.
        return updateSecurityElement(
            settings, accessToken
        )
    }

    private suspend fun deactivateClient(deleteAll: Boolean, request: Request): SimpleResponse {
        try {
            val call = httpClient.newCall(request)
            val response = suspendCancellableCoroutine<okhttp3.Response> { continuation ->
                val callback = ContinuationCallback(call, continuation)
                call.enqueue(callback)
                continuation.invokeOnCancellation(callback)
            }
            // The server's answer is only logged; local data is cleared and 0 returned whatever
            // the status code.
            if (response.code == 200) {
                LOGGER.info("Got deactivate mobile response")
            } else {
                LOGGER.error("Request deactivate mobile failed: {}", response.code)
            }
            response.close()
        } catch (jpe: JsonParseException) {
            LOGGER.error("Request deactivate mobile failed: message: ${jpe.message}, cause: ${jpe.cause}", jpe)
        } catch (ioe: IOException) {
            LOGGER.error("Request deactivate mobile failed: message: ${ioe.message}, cause: ${ioe.cause}", ioe)
        } finally {
            if(deleteAll) {
                store!!.deleteSwissPassMobile()
            } else {
                store!!.inactivateSwissPassMobile()
            }
        }
        updateListener?.invoke(false)
        return SimpleResponse(0)
    }

    private fun addClientIdIfAvailable(httpBuilder: Request.Builder) {
        // The client_id header is added only when init supplied a client id.
        clientId?.let { httpBuilder.addHeader(CLIENT_ID, it) }
    }

    /**
     * True when the id object exists and its id string is non-empty.
     */
    private fun virtualCardExists(virtualCardId: SwissPassMobileVirtualCardId?): Boolean {
        if (virtualCardId == null || virtualCardId.id.isNullOrEmpty()) {
            LOGGER.warn("virtualCard does not exists")
            return false
        }
        LOGGER.info("virtualCard exists")
        return true
    }

    suspend fun checkSwissPassMobileAccountStatus(settings: SwissPassMobileSettings, accessToken: String, carrierId: CarrierId?): AccountStatusResponse {
        LOGGER.info("checkSwissPassMobileAccountStatus")
        // Without a carrier id a throwaway random one is used for the URL; it is not stored.
        val cId = carrierId ?: createNewSwissPassMobileCarrierId()
        // GET <base URL>/<carrier id>/checkswisspassmobilestatus.
        val httpBuilder = Request.Builder()
            .url(settings.swissPassMobileBaseUrl + "/" + cId.id + "/checkswisspassmobilestatus")
        httpBuilder.addHeader(AUTHORIZATION, "$BEARER $accessToken")
        httpBuilder.addHeader(AUTH_IDP, AUTH_IDP_VALUE)
        addClientIdIfAvailable(httpBuilder)
        val request = httpBuilder.get().build()
        return checkSwissPassMobileAccountStatus(request)
    }

    private suspend fun checkSwissPassMobileAccountStatus(request: Request): AccountStatusResponse {
        try {
            val call = httpClient.newCall(request)
            val response = suspendCancellableCoroutine<okhttp3.Response> { continuation ->
                val callback = ContinuationCallback(call, continuation)
                call.enqueue(callback)
                continuation.invokeOnCancellation(callback)
            }
            LOGGER.info("Got status check mobile response code + ${response.code}")
            // 200, 403, 404 and 429 become account states rather than errors; 409 and any other
            // code become error responses.
            when (response.code) {
                200 -> return AccountStatusResponse(
                    AccountStatus.ACTIVATION_POSSIBLE
                )
                403 -> return AccountStatusResponse(
                    AccountStatus.ACCOUNT_BLOCKED
                )
                404 -> return AccountStatusResponse(
                    AccountStatus.NO_SWISSPASSCARD
                )
                429 -> return AccountStatusResponse(
                    AccountStatus.TOO_MANY_ACTIVATION
                )
                409 -> return AccountStatusResponse(
                    50004, "AccountStatus technical error, medium id already in use",
                    context!!.resources.getString(R.string.error_spm_register_409, response.code.toString())
                )
                else -> return AccountStatusResponse(
                    ErrorHandler.getErrorCode(response),
                    "AccountStatus http error ${response.code}",
                    context!!.resources.getString(R.string.error_spm_register_409, response.code.toString())
                )
            }
        } catch (ex: Exception) {
            LOGGER.error("Request status check mobile failed: message: ${ex.message}, cause: ${ex.cause}", ex)
            return AccountStatusResponse(
                ErrorHandler.getErrorCode(ex),
                "AccountStatus error ${ex.message}",
                context!!.resources.getString(R.string.error_spm_register_409, "")
            )
        }
    }

    val isSecurityElementUpdateNeeded: Boolean
        get() {
            // An update is needed when no metadata timestamp exists or it is more than a day old.
            // Stored at T, a check at T+23h gives false, at T+25h gives true.
            val timestamp = store!!.loadSecurityElementMetadata()?.timestamp
            if (timestamp != null && timestamp + DAY_IN_MILLIS >= currentTimeMillis) {
                LOGGER.info("isSecurityElementUpdateNeeded false")
                return false
            }
            LOGGER.info("isSecurityElementUpdateNeeded true")
            return true
        }

    /**
     * A null element is never expired; otherwise it is expired only when the current time is
     * strictly after its token validity date.
     */
    fun isSecurityElementExpired(securityElement: SwissPassMobileSecurityElement?): Boolean {
        val date = Date(currentTimeMillis)
        if(securityElement != null && date.after(securityElement.getTokenValidity())) {
            LOGGER.warn("isSecurityElementExpired true")
            return true
        }
        LOGGER.info("isSecurityElementExpired false")
        return false
    }

    fun startDailyUpdate(settings: SwissPassMobileSettings?) {
        // Needs both context and settings non-null; the final true is passed unchanged to the job.
        SwissPassMobileUpdateDailyJob.start(context!!, settings!!, true)
    }

    fun stopDailyUpdate() {
        SwissPassMobileUpdateDailyJob.stop(context!!)
    }

    /**
     * Set by init and shared by every member; until then store-backed members throw and the
     * lateinit httpClient throws on first access.
     */
    private var context: Context? = null
    private var store: SwissPassMobileStore? = null
    private lateinit var httpClient: OkHttpClient
    private var clientId: String? = null

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(SwissPassMobileManager::class.java)
        const val URL_PREFIX_S_NUMBER: String = "http://1sp.ch?S="

        private val gson = Gson()
        private const val PHOTO_ID = "photoId"
        private const val CARRIER_ID = "carrierId"
        private const val DEVICE_NAME = "deviceName"
        private const val APP_NAME = "appName"
        private const val AUTHORIZATION = "Authorization"
        private const val BEARER = "Bearer"
        private const val AUTH_IDP = "auth-idp"
        private const val AUTH_IDP_VALUE = "SwissPass"
        private const val CLIENT_ID = "client_id"
        private const val HMAC_SHA1_ALGORITHM = "HmacSHA1"
        private const val QRCODE_TEXT_FORMAT = "ISO-8859-1"
        private const val BITMAP_SIZE = 200
        private const val BITMAP_MATRIX_INDEX_WIDTH = 2
        private const val BITMAP_MATRIX_INDEX_HEIGHT = 3
        /**
         * 86,400,000 ms, the minimum age before a stored security element is refreshed.
         */
        private const val DAY_IN_MILLIS = 1000L * 60L * 60L * 24L
        /**
         * Created when the companion is initialised, before init is ever called.
         */
        private val instance = SwissPassMobileManager()

        /**
         * JvmStatic lets Java callers use SwissPassMobileManager.getInstance() without going
         * through Companion.
         */
        @JvmStatic
        fun getInstance(): SwissPassMobileManager {
            return instance
        }

        /**
         * Enlarges each QR module into a multiple by multiple square starting at (0, 0). A
         * 25-module code at 200 gives multiple 8, filling 200; a 29-module code gives multiple 6,
         * filling 174, with the remainder left blank and later trimmed.
         */
        private fun renderAndScaleToBitMatrix(
            code: QRCode,
            width: Int,
            height: Int
        ): BitMatrix {
            val input: ByteMatrix = code.matrix ?: throw IllegalStateException()
            val qrWidth: Int = input.width
            val qrHeight: Int = input.height
            // maxOf keeps the output at least as large as the raw module grid, so multiple is
            // never below 1.
            val qrWidthScaled: Int = maxOf(width, qrWidth)
            val qrHeightScaled: Int = maxOf(height, qrHeight)
            // The smaller ratio keeps modules square when the requested width and height differ.
            val multiple: Int = minOf(qrWidthScaled / qrWidth, qrHeightScaled / qrHeight)
            val result: BitMatrix = BitMatrix(qrWidthScaled, qrHeightScaled)
            var outputY: Int = 0
            for (inputY in 0 until qrHeight) {
                var outputX: Int = 0
                for (inputX in 0 until qrWidth) {
                    // This processes the input one pixel at a time and renders it into an expanded size if the requested dimensions are larger
                    if (input[inputX, inputY].toInt() == 1) {
                        // All input values of '1' turn into a filled in module or rectangle, of size 'multiple', in the output.
                        result.setRegion(outputX, outputY, multiple, multiple)
                    }
                    outputX += multiple
                }
                outputY += multiple
            }
            return result
        }

        private fun longToBytes(x: Long): ByteArray {
            // ByteBuffer defaults to big-endian, so 1L becomes seven zero bytes followed by 0x01.
            val buffer: ByteBuffer = ByteBuffer.allocate(java.lang.Long.BYTES)
            buffer.putLong(x)
            return buffer.array()
        }

        /**
         * Writes the arrays in argument order with no separators or length prefixes.
         */
        private fun concatenateBytes(vararg bytes: ByteArray): ByteArray {
            val outputStream: ByteArrayOutputStream = ByteArrayOutputStream()
            for (b in bytes) {
                outputStream.write(b)
            }
            return outputStream.toByteArray()
        }
    }
}
