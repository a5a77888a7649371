/*
 * Bridges OkHttp's callback to a coroutine: a response resumes it, and a failure resumes it with
 * the exception. Registered as the cancellation handler, it also cancels the call.
 */
package ch.sbb.spc.extensions

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

@Suppress("EXPERIMENTAL_API_USAGE")
class ContinuationCallback(
    private val call: Call,
    private val continuation: CancellableContinuation<Response>
) : Callback, (Throwable?) -> Unit {
    /**
     * Runs when the coroutine is cancelled, and errors from cancel are swallowed so the handler
     * itself never throws.
     */
    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (ex: Throwable) {
            // Ignore cancel exception
        }
    }

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }

    override fun onFailure(call: Call, e: IOException) {
        // Don't bother with resuming the continuation if it is already cancelled.
        if (call.isCanceled()) {
            return
        }
        continuation.resumeWithException(e)
    }
}
