/*
 * Identity assurance levels read from the token's ial claim.
 */
package ch.sbb.spc

enum class IAL {
    IAL1,
    IAL2,
    IAL3
}
