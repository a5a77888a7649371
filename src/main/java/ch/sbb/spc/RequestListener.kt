package ch.sbb.spc

/**
 * T is the result type delivered once per request through onResult.
 */
interface RequestListener<T> {

    /**
     * Called when the associated request has been processed by SPC, either
     * successfully or not.
     *
     * @param result the outcome of the associated request.
     */
    fun onResult(result: T)

    /**
     * Codes are grouped by range: 0 is success, 2xxxx general errors, 3xxxx OAuth 2.0 errors,
     * 4xxxx OpenID Connect errors, 5xxxx SwissPass and device errors, and 6xxxx success codes.
     * Values are public constants, so changing one breaks callers that compare against the old
     * number.
     */
    companion object {
        /**
         * Success code. Set errorCode to this value when request did not fail.
         */
        const val SPC_ERROR_NO_ERROR = 0

        /**
         * `IOException` code. Used when an exception occurred during
         * OAuth processing.
         */
        const val SPC_ERROR_IO = 20000

        /**
         * `SecurityException` code. Used whenever the developer lacks the necessary
         * permissions to use a particular functionality.
         */
        const val SPC_ERROR_ACCESS_DENIED = 20001

        /**
         * user action cancelled exception code. Used whenever the user
         * manually cancelled some code flow.
         */
        const val SPC_ERROR_CANCELLED = 20002

        /**
         * `ActivityNotFoundException` code. Used when no browser could be
         * found for displaying SPCs web front end.
         */
        const val SPC_ERROR_NO_WEB_BROWSER_FOUND = 20003

        /**
         * `UserAlreadyLoggedInException` Used when there is already
         * a user logged in and an action that requires no user to be logged in
         * was requested.
         */
        const val SPC_ERROR_USER_LOGGED_IN = 20004

        /**
         * re-authentication unavailable exception code. Used whenever the device
         * does not support any of the requested or allowed
         * [reauthentication methods][ReauthenticationMethod].
         */
        const val SPC_ERROR_REAUTH_METHOD_UNAVAILABLE = 20005

        /**
         * re-authentication failed exception code. Used whenever the user failed
         * to re-authenticate.
         */
        const val SPC_ERROR_REAUTH_FAILED = 20006

        /**
         * `IllegalRequestException` code. Used whenever the data provided
         * in a request was found to be incorrect or insufficient after validation.
         */
        const val SPC_ERROR_INVALID_REQUEST = 20007

        /**
         * internal error code. Used whenever an internal error occurs. This is
         * an unexpected error.
         */
        const val SPC_ERROR_INVALID_RESPONSE = 20008

        /**
         * no connectivity error code. Used whenever the device could not connect to
         * the required entities.
         */
        const val SPC_ERROR_CONNECTION_FAILED = 20009

        /**
         * server failure error code. Used whenever communication with a server
         * failed.
         */
        const val SPC_ERROR_SERVER_FAILED = 20010

        /**
         * OAuth 2.0 error code. Used when no token is available.
         */
        const val SPC_ERROR_OAUTH_NO_TOKEN = 30001

        /**
         * internal OAuth 2.0 error code. Used when a received OAuth 2.0 token is
         * not valid.
         */
        const val SPC_ERROR_OAUTH_INVALID_TOKEN = 30002

        /**
         * internal error code. Used when a previously registered device has been
         * deregistered.
         */
        const val SPC_ERROR_OAUTH_INVALID_GRANT = 30003
        // OAuth 2.0 error code. Named after the standard invalid_request error.
        const val SPC_ERROR_OAUTH_INVALID_REQUEST = 30004

        /**
         * internal error code. Used when an internal error has occurred because
         * the OAuth client is currently not allowed to perform a requested action.
         */
        const val SPC_ERROR_OAUTH_UNAUTHORIZED_CLIENT = 30005
        // OAuth 2.0 error codes named after the standard access_denied, unsupported_response_type
        // and invalid_scope errors.
        const val SPC_ERROR_OAUTH_ACCESS_DENIED = 30006
        const val SPC_ERROR_OAUTH_UNSUPPORTED_RESPONSE_TYPE = 30007
        const val SPC_ERROR_OAUTH_INVALID_SCOPE = 30008

        /**
         * server error code. Used when an unexpected server exception occurs.
         */
        const val SPC_ERROR_OAUTH_SERVER_ERRROR = 30009

        /**
         * error code. Used when the OAuth server is temporarily unavailable.
         */
        const val SPC_ERROR_OAUTH_TEMPORARILY_UNAVAILABLE = 30010
        // OAuth 2.0 error codes named after the standard invalid_client and unsupported_grant_type
        // errors.
        const val SPC_ERROR_OAUTH_INVALID_CLIENT = 30011
        const val SPC_ERROR_OAUTH_UNSUPPORTED_GRANT_TYPE = 30012

        /**
         * error code. Used if the required scope is not available for the requested
         * entity.
         */
        const val SPC_ERROR_OAUTH_INSUFFICIENT_SCOPE = 30013

        /**
         * interaction required error code. Used whenever the user will have to
         * interact with the Auth Server.
         */
        const val SPC_ERROR_OIDC_INTERACTION_REQUIRED = 40000
        // OpenID Connect error codes. Each name follows a standard OpenID Connect error, numbered
        // upwards from 40000 in the same order.
        const val SPC_ERROR_OIDC_LOGIN_REQUIRED = 40001
        const val SPC_ERROR_OIDC_ACCOUNT_SELECTION_REQUIRED = 40002
        const val SPC_ERROR_OIDC_CONSENT_REQUIRED = 40003
        const val SPC_ERROR_OIDC_INVALID_REQUEST_URI = 40004
        const val SPC_ERROR_OIDC_INVALID_REQUEST_OBJECT = 40005
        const val SPC_ERROR_OIDC_REQUEST_NOT_SUPPORTED = 40006
        const val SPC_ERROR_OIDC_REQUEST_URI_NOT_SUPPORTED = 40007
        const val SPC_ERROR_OIDC_REGRISTRATION_NOT_SUPPORTED = 40008
        // Provider configuration error code. Used when the provider configuration could not be
        // obtained.
        const val SPC_ERROR_OIDC_PROVIDER_CONFIGURATION_UNAVAILABLE = 40009

        /**
         * success code. indicates that a SwissPass has been deregistered.
         */
        const val SPC_SUCCESS_ACCOUNT_DELETED = 60001

        /**
         * success code. indicates that the login data of the SwissPass have changed.
         */
        const val SPC_SUCCESS_LOGIN_CHANGED = 60002

        /**
         * success code. indicates that the user data of the SwissPass was changed.
         */
        const val SPC_SUCCESS_PROFILE_CHANGED = 60003

        /**
         * success code. indicates that we might have linked a new card and that the userInfo might have changed.
         */
        const val SPC_SUCCESS_CARD_LINKED = 60004

        /**
         * Terms and conditions not accepted error code. Indicates the user needs to go to a website and accept the latest terms and conditions.
         */
        const val SPC_ERROR_TERMS_NOT_ACCEPTED = 50000

        /**
         * Blocked SwissPass error code. Indicates the attempted activation was rejected as the SwissPass is blocked
         */
        const val SPC_ERROR_BLOCKED_SWISSPASS = 50001

        /**
         * Missing SwissPass error code. Indicates the attempted activation was rejected as the no SwissPass was found
         */
        const val SPC_ERROR_MISSING_SWISSPASS = 50002

        /**
         * Too many SwissPass activations error code. Indicates that only one activation per SwissPass is allowed.
         */
        const val SPC_ERROR_TOO_MANY_SWISSPASS_ACTIVATIONS = 50003

        /**
         * Invalid SwissPass MediumId error code. Indicates the medium id doesn't exist (input validation failed)
         */
        const val SPC_ERROR_INVALID_MEDIUM_ID = 50004

        /**
         * Keystore unavailable error code. Indicates a device without a secure keystore
         */
        const val SPC_ERROR_KEYSTORE_UNAVAILABLE = 50005

    }
}
