/*
 * Callback interface reporting a request id that was not found or a response that was processed.
 */
package ch.sbb.spc

interface CustomTabListener {
    fun onRequestNotFound(requestId: String)
    fun onResponseProcessed()
}
