/*
 * Holds a Response's error fields plus an optional access token, scope and ID token, and
 * classifies the access token by its shape. tokenType counts the dots in the access token, and
 * tokenUID uses that result to take the subject either from the text before the first dot or from
 * a parsed JWT.
 */
package ch.sbb.spc

class TokenResponse(override val errorCode:Int = 0, override val developerErrorMessage:String? = "", override val userErrorMessage:String = "",
                    val accessToken: String? = null,
                    val sidScope: Scope? = null,
                    val idToken: String? = null) : Response {
    /**
     * Copies only the error fields, so every token field is null and tokenType is NONE.
     */
    constructor(response: Response) : this(response.errorCode,response.developerErrorMessage,
        response.userErrorMessage,null,null)

    enum class TOKEN_TYPE {
        UID_TOKEN, RANDOM_TOKEN, JWT, NONE
    }

    val tokenType: TOKEN_TYPE
        get() {
                if (accessToken.isNullOrEmpty()) {
                    return TOKEN_TYPE.NONE
                }
                val dotCount = accessToken.count { it == '.' }

                // For example, "abc" has 0 dots and gives RANDOM_TOKEN, "u1.sig" gives UID_TOKEN,
                // "h.p.s" gives JWT, and three or more dots give NONE.
                when(dotCount) {
                    0 -> {
                        return TOKEN_TYPE.RANDOM_TOKEN
                    }
                    1 -> {
                        return TOKEN_TYPE.UID_TOKEN
                    }
                    2 -> {
                        return TOKEN_TYPE.JWT
                    }
                    else -> {
                        return TOKEN_TYPE.NONE
                    }
                }
        }

    val tokenUID: String?
        get() {
            when (tokenType) {
                TOKEN_TYPE.UID_TOKEN -> {
                    // The string is split on a literal dot, so "u123.xyz" yields "u123".
                    return accessToken?.split("(\\.)".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()?.get(0)
                }
                TOKEN_TYPE.JWT -> {
                    val jwt = JWT.newJWT(accessToken)
                    // This is null when newJWT returns null.
                    return jwt?.sub
                }
                else -> return null
            }
        }
}
