/*
 * Lets a view ask its parent to enable or disable paging.
 */
package ch.sbb.spc

interface SwissPassMobileViewParent {
    fun activateViewPager(isAvailable: Boolean)
}
