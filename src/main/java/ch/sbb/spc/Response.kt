package ch.sbb.spc

/**
 * Base interface to describe processed
 * [Requests][Request] in detail.
 */
interface Response {
    /**
     * Returns a detailed message that describes any errors that may have
     * occurred while processing the associated request.
     *
     * @return a detailed message that describes any error that may have
     * occurred while processing the associated request.
     */
    val developerErrorMessage: String?

    /**
     * Returns a user friendly description of any error that may have occurred
     * while processing the associated request.
     *
     * @return a user friendly message that describes the error that may have
     * occurred
     */
    val userErrorMessage: String

    /**
     * Returns a code that represents any error that may have occurred while
     * processing the associated request.
     *
     * @return one of the SPC_ERROR_ values, or one of the SPC_SUCCESS_ values.
     */
    val errorCode: Int
}
