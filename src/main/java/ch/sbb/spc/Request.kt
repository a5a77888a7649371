/*
 * Request carries everything one SPC operation needs: its type, settings and discovery data, plus
 * optional inputs such as scope, page or code. Each instance gets a new random UUID as requestId
 * unless one is passed.
 */
package ch.sbb.spc

import java.util.UUID

data class Request(
    val requestType: RequestType,
    val sidSettings: Settings,
    val discoveryData: DiscoveryRepository.DiscoveryData,
    val scope: Scope? = null,
    val isForceRefresh: Boolean = false,
    val requestId: String = UUID.randomUUID().toString(),
    val reauthenticationMethod: ReauthenticationMethod = ReauthenticationMethod.DEVICE_SCREENLOCK,
    val screenLockInfoText: String? = null,
    val page: Page? = null,
    val code: String? = null
) {

    /**
     * Only LOGIN and TOKEN count as token requests; every other type returns false.
     */
    fun isTokenRequest(): Boolean =
        requestType == RequestType.LOGIN || requestType == RequestType.TOKEN

    enum class RequestType {
        LOGIN,
        LOGOUT,
        TOKEN,
        USERINFO,
        SWISSPASS_PAGE,
        REAUTHENTICATE,
        REGISTER,
        FILL_USERINFO
    }
}
