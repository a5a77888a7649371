/*
 * Callbacks a hosting context may implement; SwissPassMobileFrontView calls onSwisspassInvalid.
 */
package ch.sbb.spc

interface SwissPassMobileListener {
    fun onSwisspassCardviewClick()
    fun onSwisspassInvalid()
}
