/*
 * Enumerates two OAuth servers; toString returns each one's label instead of its constant name.
 */
package ch.sbb.spc

enum class OAuthServer(private val value: String) {
    SWISS_PASS("SwissPass"),
    ZVV("ZVV");

    override fun toString(): String {
        return value
    }
}
