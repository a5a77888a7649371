/*
 * Wraps a reassignable list of strings in a data class.
 */
package ch.sbb.spc

data class ArrayString(
    var values: List<String>
)
