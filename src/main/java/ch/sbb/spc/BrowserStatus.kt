package ch.sbb.spc

/**
 * Enum class representing the status of a web browser.
 */
enum class BrowserStatus {

    /** The web browser is installed and up-to-date. */
    INSTALLED,

    /** The web browser is not installed on the device. */
    NOT_INSTALLED,

    /** The web browser is disabled and needs to be enabled by the user to be used. */
    DISABLED,

    /** The web browser is outdated and needs to be updated by the user */
    OLD

}
