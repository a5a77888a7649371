/*
 * Plain Response holding an error code and two messages; the secondary constructor copies those
 * three values from any Response.
 */
package ch.sbb.spc

class SimpleResponse(override val errorCode: Int = 0, override val developerErrorMessage: String? = "",
                     override val userErrorMessage: String = ""): Response {

    constructor(response: Response) : this(response.errorCode, response.developerErrorMessage, response.userErrorMessage)
}
