/*
 * Receives the final success or error outcome of a fingerprint session.
 */
package ch.sbb.spc

interface FingerprintUIHelperListener {
    fun onAuthenticated()
    fun onError(errMsgId: Int, errString: CharSequence?)
}
