/*
 * Carries a user-info result: the error fields required by Response plus the parsed UserInfo and
 * its raw JSON, which are mutable and null by default.
 */
package ch.sbb.spc

/**
 * Response carrying the [UserInfo] and its raw JSON
 */
class UserInfoResponse(
        override val errorCode: Int = 0,
        override val developerErrorMessage: String? = "",
        override val userErrorMessage: String = "",
        var userInfo: UserInfo? = null,
        var json: String? = null
): Response {

    /**
     * Copies only the three error fields from another response, so userInfo and json start out
     * null.
     */
    constructor(response: Response) : this(response.errorCode, response.developerErrorMessage, response.userErrorMessage)
}
