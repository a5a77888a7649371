/*
 * Holds one snapshot of a customer's pass state and rendered images; every field defaults, so
 * CustomerData() means no pass is available.
 */
package ch.sbb.spc

import android.graphics.Bitmap

data class CustomerData(
    val securityElement: SwissPassMobileSecurityElement? = null,
    val virtualCardId: SwissPassMobileVirtualCardId? = null,
    val customerBitmap: Bitmap? = null,
    val qrBitmap: Bitmap? = null,
    val sNumberQrBitmap: Bitmap? = null,
    val barcodeBitmap: Bitmap? = null,
    val swissPassAvailable: Boolean = false
)
