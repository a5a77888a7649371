package ch.sbb.spc

interface RequestListenerInternal {

    /**
     * 20001 is the same value as SPC_ERROR_ACCESS_DENIED, so the two can only be told apart by
     * where the code appears.
     */
    companion object {
        /**
         * internal use error code. Will never be returned through an actual request listener.
         */
        const val SPC_ERROR_INTERNAL_REGISTRATION_IN_LOGIN_REQUEST = 20001
    }
}
