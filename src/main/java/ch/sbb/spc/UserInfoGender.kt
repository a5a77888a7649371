package ch.sbb.spc

/**
 * Gender of the user info; the server's value upper-cased, or UNSPECIFIED when it sends none.
 */
enum class UserInfoGender {
    MALE, FEMALE, UNSPECIFIED
}
