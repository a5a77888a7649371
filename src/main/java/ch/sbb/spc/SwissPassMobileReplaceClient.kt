/*
 * Gson-mapped record with protected setters, so other code can only read the properties; Gson
 * assigns the backing fields by reflection.
 */
package ch.sbb.spc

import com.google.gson.annotations.SerializedName

class SwissPassMobileReplaceClient {

    @SerializedName("ausstellungsDatum")
    var timestamp: Long = 0
        protected set

    @SerializedName("ausweisId")
    var cardId: String? = null
        protected set

    @SerializedName("geraetename")
    var deviceName: String? = null
        protected set

    @SerializedName("appname")
    var applicationName: String? = null
        protected set
}
