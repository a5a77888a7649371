package ch.sbb.spc

/**
 * Account state reported by AccountStatusResponse, deciding whether activation can proceed.
 */
enum class AccountStatus {
    /** The account can be activated */
    ACTIVATION_POSSIBLE,
    /** The account has been blocked - cannot be activated */
    ACCOUNT_BLOCKED,
    /** User has no SwissPassCard*/
    NO_SWISSPASSCARD,
    /** Too many activations for the SwissPassCard*/
    TOO_MANY_ACTIVATION,

}
