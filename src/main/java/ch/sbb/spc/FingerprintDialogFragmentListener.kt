/*
 * Receives the outcome of a fingerprint dialog, keyed by request id.
 */
package ch.sbb.spc

internal interface FingerprintDialogFragmentListener {
    fun onCancel(requestId: String?)

    fun onSuccess(requestId: String?)

    fun onError(requestId: String?, errorCode: Int, error: CharSequence?)
}
