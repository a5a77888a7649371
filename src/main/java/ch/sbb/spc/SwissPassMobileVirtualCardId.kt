/*
 * Gson-mapped holder of a virtual card id, null when the key is absent.
 */
package ch.sbb.spc

import com.google.gson.annotations.SerializedName

data class SwissPassMobileVirtualCardId(@SerializedName("virtualCardId") val id: String? = null)
