package ch.sbb.spc

/**
 *  Represents the response containing the account status information.
 *
 * @property errorCode The error code associated with the operation (default is 0).
 * @property developerErrorMessage The developer-friendly error message related to the operation.
 * @property userErrorMessage The user-friendly error message related to the operation.
 * @property swissPassMobileAccountStatus The account status information specific to SwissPass Mobile.
 */
class AccountStatusResponse(
    override val errorCode: Int = 0,
    override val developerErrorMessage: String? = "",
    override val userErrorMessage: String = "",
    val swissPassMobileAccountStatus: AccountStatus? = null
) : Response {
    /**
     * Constructor from [Response] object.
     * @param response The base [Response].
     */
    constructor(response: Response) : this(response.errorCode, response.developerErrorMessage, response.userErrorMessage)

    /**
     * Secondary constructor for defining only the account status.
     * @param accountStatus The account status information specific to SwissPass Mobile.
     */
    constructor(accountStatus: AccountStatus) : this(swissPassMobileAccountStatus = accountStatus)

}
