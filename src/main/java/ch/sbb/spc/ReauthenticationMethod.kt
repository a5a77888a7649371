package ch.sbb.spc

/**
 * This enum describes the valid reauthentication methods that may be requested.
 */
enum class ReauthenticationMethod {
    /**
     * The screen lock of the device will be shown to authenticate the user.
     * The actual screen lock used depends on the security settings of the
     * device, and hence might be, for example, a fingerprint or a PIN.
     */
    DEVICE_SCREENLOCK,

    /**
     * Reauthentication will only be allowed if fingerprint authentication is
     * available. No other authentication methods ('screen lock' or other) will
     * be offered. The user will be forced to authenticate with their
     * fingerprint.
     */
    FINGERPRINT_ONLY
}
