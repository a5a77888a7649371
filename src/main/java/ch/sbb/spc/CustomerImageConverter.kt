/*
 * Turns the Base64 photo stored in a security element into a Bitmap. getCustomerImage decodes the
 * text and asks jpegEOFBytesExists whether the bytes already end with the JPEG end-of-image marker
 * FF D9. If they do not, insertJpegEOFBytes appends the marker to a two-byte-longer copy before
 * BitmapFactory decodes it. A missing element, photo or photo data yields null.
 */
package ch.sbb.spc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.util.Arrays

class CustomerImageConverter {
    fun getCustomerImage(securityElement: SwissPassMobileSecurityElement?): Bitmap? {
        val photoData = securityElement?.photo?.photoData

        return if (photoData != null) {
            // Only the text before the first '=' is decoded, which strips trailing padding to
            // match NO_PADDING. Empty data decodes to no bytes.
            val bytes = Base64.decode(photoData.split("=".toRegex()).dropLastWhile { it.isEmpty() }.firstOrNull().orEmpty(), Base64.NO_PADDING)

            if (bytes != null) {
                // BitmapFactory returns null when the bytes do not form a decodable image, so the
                // result can still be null here.
                if (jpegEOFBytesExists(bytes))
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                else
                    BitmapFactory.decodeByteArray(insertJpegEOFBytes(bytes), 0, bytes.size + 2)
            }
            else null
        } else null
    }

    private fun jpegEOFBytesExists(imageBytes: ByteArray): Boolean {
        // Fewer than two bytes counts as having no marker, so an empty array gets FF D9 appended.
        return imageBytes.size >= 2 && imageBytes[imageBytes.size - 2] == FF_BYTE && imageBytes[imageBytes.size - 1] == D9_BYTE
    }

    private fun insertJpegEOFBytes(imageBytes: ByteArray): ByteArray {
        // copyOf pads the copy with zeros, and the two extra slots are then overwritten with the
        // marker, leaving the input array unchanged.
        val newImageBytes = Arrays.copyOf(imageBytes, imageBytes.size + 2)
        newImageBytes[imageBytes.size] = FF_BYTE
        newImageBytes[imageBytes.size + 1] = D9_BYTE
        return newImageBytes
    }

    companion object {
        private const val FF_BYTE = 0xFF.toByte()
        private const val D9_BYTE = 0xD9.toByte()
    }
}
