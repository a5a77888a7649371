/*
 * Pairs a request with an optional response listener that defaults to null.
 */
package ch.sbb.spc

internal data class RequestListenerPair(
    val request: Request,
    val listener: RequestListener<Response>? = null
)
