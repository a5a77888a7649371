package ch.sbb.spc

/**
 * This enum describes the valid pages for SwissPass related websites.
 */
enum class Page {
    /**
     * Constant order fixes each ordinal, so new pages go at the end to keep existing ordinals
     * stable.
     */
    ACCOUNT_MANAGEMENT,
    LOGIN_DATA_MANAGEMENT,
    LINK_CARD_MANAGEMENT,
    INFO_SWISSPASS,
    INFO_ABOS,
    CONTACT_FORM
}
