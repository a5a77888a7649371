/*
 * Suspends until the enqueued OkHttp call responds or fails, and cancelling the coroutine cancels
 * the call through the same callback.
 */
package ch.sbb.spc.extensions

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response

@Suppress("EXPERIMENTAL_API_USAGE")
suspend fun Call.await(): Response {
    return suspendCancellableCoroutine { continuation ->
        val callback = ContinuationCallback(this, continuation)
        enqueue(callback)
        continuation.invokeOnCancellation(callback)
    }
}
