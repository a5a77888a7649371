/*
 * Holds a user's profile data; every field is nullable and defaults to null, so partial records
 * can be built.
 */
package ch.sbb.spc

import java.util.Date

data class SwissPassLoginUser(val firstName: String? = null,
                              val lastName: String? = null,
                              val loginEmail: String? = null,
                              val birthDate: Date? = null,
                              val userId: String? = null,
                              val ial: IAL? = null)
