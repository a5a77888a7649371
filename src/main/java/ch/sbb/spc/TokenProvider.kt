/*
 * Abstract base for token sources: subclasses choose the OAuth server and return TokenResponse
 * results through a listener.
 */
package ch.sbb.spc

import android.content.Context

abstract class TokenProvider(context: Context, val environment: Environment) {
    /**
     * Defaults to the application's package name; subclasses may override it.
     */
    open val uniqueClientID: String = context.applicationContext.packageName

    abstract val oAuthServer: OAuthServer

    @Deprecated("forceRefresh will be removed in the next major release")
    abstract fun requestToken(forceRefresh: Boolean,
                       listener: RequestListener<TokenResponse>)

    abstract fun requestToken(listener: RequestListener<TokenResponse>)


}
