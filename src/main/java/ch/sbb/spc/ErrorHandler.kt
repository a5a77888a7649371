/*
 * Translates failed HTTP calls into numeric error codes. One overload maps a thrown exception by
 * its type, and the other maps an OkHttp response by its status code. For 400 and 401 responses
 * the status path calls getOAuthErrorCode, which parses the JSON body with Gson into a string map
 * and looks up its "error" value in a fixed table of OAuth error names. Everything lives in the
 * companion object, so callers need no instance, and every call shares the one Gson instance and
 * logger.
 */
package ch.sbb.spc

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException

internal class ErrorHandler {

    companion object {
        /**
         * Key looked up in the parsed body; each constant below is a value of that key that gets
         * its own code in getOAuthErrorCode.
         */
        private const val RESPONSE_ERROR_KEY = "error"
        private const val RESPONSE_ERROR_ACCOUNT_SELECTION_REQUIRED = "account_selection_required"
        private const val RESPONSE_ERROR_INTERACTION_REQUIRED = "interaction_required"
        private const val RESPONSE_ERROR_LOGIN_REQUIRED = "login_required"
        private const val RESPONSE_ERROR_REGISTRATION_NOT_SUPPORTED = "registration_not_supported"
        private const val RESPONSE_ERROR_TEMPORARILY_UNAVAILABLE = "temporarily_unavailable"
        private const val RESPONSE_ERROR_CONSENT_REQUIRED = "consent_required"
        private const val RESPONSE_ERROR_REQUEST_NOT_SUPPORTED = "request_not_supported"
        private const val RESPONSE_ERROR_REQUEST_URI_NOT_SUPPORTED = "request_uri_not_supported"
        private const val RESPONSE_ERROR_INVALID_REQUEST = "invalid_request"
        private const val RESPONSE_ERROR_INVALID_CLIENT = "invalid_client"
        private const val RESPONSE_ERROR_INVALID_GRANT = "invalid_grant"
        private const val RESPONSE_ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client"
        private const val RESPONSE_ERROR_ACCESS_DENIED = "access_denied"
        private const val RESPONSE_ERROR_UNSUPPORTED_RESPONSE_TYPE = "unsupported_response_type"
        private const val RESPONSE_ERROR_INVALID_SCOPE = "invalid_scope"
        private const val RESPONSE_ERROR_SERVER_ERROR = "server_error"
        private const val RESPONSE_ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type"
        private const val RESPONSE_ERROR_INVALID_REQUEST_URI = "invalid_request_uri"
        private const val RESPONSE_ERROR_INVALID_REQUEST_OBJECT = "invalid_request_object"

        private val gson = Gson()
        private val LOGGER: Logger = LoggerFactory.getLogger(ErrorHandler::class.java)

        /**
         * Picks a code by exception type alone; the message is ignored and any type not listed
         * falls to 20000.
         */
        fun getErrorCode(exception: Exception): Int {
            return when (exception) {
                is JsonSyntaxException -> 20008
                is JsonIOException -> 20008
                is IOException -> 20009
                else -> 20000
            }
        }

        fun getErrorCode(response: okhttp3.Response): Int {
            val statusCode = response.code

            return when {
                // The 503 check must stay ahead of the generic 5xx branch, or 503 would return
                // 20010 like 500 or 502 do.
                statusCode == 503 -> {
                    20009
                }
                // Matches any code whose decimal form begins with 5, so 500 and 504 both give
                // 20010.
                statusCode.toString().startsWith("5") -> {
                    20010
                }
                statusCode == 403 -> {
                    30013
                }
                (statusCode == 400 || statusCode == 401) -> {
                    // The body is parsed only here; a 400 whose error is invalid_grant comes back
                    // as 30003 and is rewritten to 30002, while a 401 with the same error keeps
                    // 30003.
                    val errorCode = getOAuthErrorCode(response)
                    if (statusCode == 400 && errorCode == 30003) {
                        30002
                    } else {
                        errorCode
                    }
                }
                statusCode == 402 -> {
                    30002
                }
                else -> {
                    20000
                }
            }
        }

        // Maps the OAuth "error" field of the response body to an error code
        fun getOAuthErrorCode(response: okhttp3.Response): Int {
            try {
                // Reading the body with string() consumes it, so after this call the caller can't
                // read the response body again.
                if (response.body != null) {
                    val oAuthErrorDto =
                        gson.fromJson<HashMap<String, String?>>(
                            response.body!!.string(),
                            OAuthErrorMapTypeToken().type
                        )

                    // A null parse result or a map lacking the error key skips the lookup and
                    // falls through to the status-based default below.
                    if (oAuthErrorDto != null && oAuthErrorDto.containsKey(RESPONSE_ERROR_KEY)) {
                        return when (oAuthErrorDto[RESPONSE_ERROR_KEY]) {
                            RESPONSE_ERROR_ACCOUNT_SELECTION_REQUIRED ->
                                40002
                            RESPONSE_ERROR_INTERACTION_REQUIRED -> {
                                40000
                            }
                            RESPONSE_ERROR_LOGIN_REQUIRED -> {
                                40001
                            }

                            RESPONSE_ERROR_REGISTRATION_NOT_SUPPORTED -> {
                                40008
                            }

                            RESPONSE_ERROR_TEMPORARILY_UNAVAILABLE -> {
                                30010
                            }

                            RESPONSE_ERROR_CONSENT_REQUIRED -> {
                                40003
                            }

                            RESPONSE_ERROR_REQUEST_NOT_SUPPORTED -> {
                                40006
                            }

                            RESPONSE_ERROR_REQUEST_URI_NOT_SUPPORTED -> {
                                40007
                            }

                            RESPONSE_ERROR_INVALID_REQUEST -> {
                                30004
                            }

                            RESPONSE_ERROR_INVALID_GRANT -> {
                                30003
                            }

                            RESPONSE_ERROR_UNSUPPORTED_GRANT_TYPE ->
                                30012
                            RESPONSE_ERROR_INVALID_CLIENT ->
                                30011
                            RESPONSE_ERROR_UNAUTHORIZED_CLIENT ->
                                30005
                            RESPONSE_ERROR_ACCESS_DENIED ->
                                30006
                            RESPONSE_ERROR_UNSUPPORTED_RESPONSE_TYPE ->
                                30007
                            RESPONSE_ERROR_INVALID_SCOPE ->
                                30008
                            RESPONSE_ERROR_SERVER_ERROR ->
                                30009
                            RESPONSE_ERROR_INVALID_REQUEST_URI ->
                                40004
                            RESPONSE_ERROR_INVALID_REQUEST_OBJECT ->
                                40005
                            else -> {
                                // An unknown error name, or an error key whose value is JSON null,
                                // gives the same status-based codes as the fallthrough: 20007 for
                                // 400, 30002 otherwise.
                                if (response.code == 400) {
                                    20007
                                } else {
                                    30002
                                }
                            }
                        }
                    }
                }
            } catch (e: JsonSyntaxException) {
                // Malformed JSON and read failures are logged and not rethrown, so the method
                // still returns a code.
                LOGGER.error("response json conversion failed: ", e)
            } catch (e: IOException) {
                LOGGER.error("response json conversion failed: ", e)
            }

            // Default when the body is missing, unparsable or has no error key; for example, a 401
            // with an HTML body fails to parse and gives 30002.
            return if (response.code == 400) {
                20007
            } else {
                30002
            }
        }


    }
}
